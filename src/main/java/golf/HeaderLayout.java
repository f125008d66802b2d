/*
 * Derives byte positions inside a header record from the field lengths in a PackHeader.
 * Variable-length sections are laid out back to back after the first 34 bytes. The footer,
 * checksum and flags positions are counted backward from the total length returned by
 * OffsetMath.computeTotalLength.
 */
package golf;

import app.course.parse.OffsetMath;

public class HeaderLayout {
    public final int flagsOffset;
    public final int checksumOffset;
    public final int footerStart;
    public final int startOffset;
    public final int secondOffset;
    public final int thirdOffset;
    public final int fourthOffset;
    public final int fifthOffset;
    public final int totalLength;

    public final int declaredLength;


    HeaderLayout(PackHeader header) {
        int offset = OffsetMath.computeTotalLength(header);
        totalLength = offset;
        // Always equal to totalLength here.
        declaredLength = offset;
        startOffset = 34 + header.getFacilityNameLength();
        secondOffset = startOffset + header.getFacilityNameLocalizedLength();
        thirdOffset = secondOffset + header.getNumberOfCourseTargets();
        // Each offset marks where the next section begins; for example, facility name length 10
        // and localized length 6 give startOffset 44 and secondOffset 50.
        fourthOffset = thirdOffset + header.getNumberOfIntelligreenPoints() + header.getFacilityShortNameLength() + header.getFacilityShortNameLocalizedLength() + header.getCourseShortNameLength() + header.getCourseShortNameLocalizedLength() + header.getCourseAddressLength() + header.getCourseAddressLocalizedLength();
        fifthOffset = fourthOffset + header.getCourseCityLength() + header.getCourseCityLocalizedLength();
        // Example: a total length of 100 gives footerStart 92, checksumOffset 87 and flagsOffset
        // 86.
        footerStart = (offset - 7) - 1;
        checksumOffset = (footerStart - 1) - 4;
        flagsOffset = checksumOffset - 1;
    }
}
