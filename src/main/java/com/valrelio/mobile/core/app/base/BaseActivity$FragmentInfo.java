/*
 * Makes one fragment placement (fragment class, container ID and argument Bundle) Parcelable, so
 * BaseActivity can keep it in an instance-state Bundle and rebuild the fragment later. The Parcel
 * constructor reads the fields in the order writeToParcel writes them: the class as a
 * Serializable, the container as an int, then the Bundle. Equality and hash code use only the
 * class and the container, so a LinkedHashSet holds at most one entry per class and container
 * pair, whatever the arguments.
 */
package com.valrelio.mobile.core.app.base;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BaseActivity$FragmentInfo implements Parcelable
{
    private final Integer containerId;
    private final Class fragmentClass;
    private final Bundle arguments;

    public BaseActivity$FragmentInfo(Parcel in)
    {
        fragmentClass = (Class)in.readSerializable();
        // Read back as a plain int, so a restored containerId is never null.
        containerId = Integer.valueOf(in.readInt());
        arguments = in.readBundle();
    }

    public BaseActivity$FragmentInfo(Integer containerId, Class fragmentClass, Bundle arguments)
    {
        this.containerId = containerId;
        this.fragmentClass = fragmentClass;
        this.arguments = arguments;
    }

    public Class getFragmentClass()
    {
        return fragmentClass;
    }

    public Bundle getArguments()
    {
        return arguments;
    }

    public int describeContents()
    {
        return 0;
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        // Arguments are not compared, so entries that differ only in their Bundle are equal.
        BaseActivity$FragmentInfo other = (BaseActivity$FragmentInfo)obj;
        if(fragmentClass == null)
        {
            if(other.fragmentClass != null)
                return false;
        } else
        if(!fragmentClass.equals(other.fragmentClass))
            return false;
        if(containerId == null)
        {
            if(other.containerId != null)
                return false;
        } else
        if(!containerId.equals(other.containerId))
            return false;
        return true;
    }

    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // With both fields null the result is 31*(31*1+0)+0 = 961.
        result = prime * result + (fragmentClass != null? fragmentClass.hashCode() : 0);
        result = prime * result + (containerId != null? containerId.hashCode() : 0);
        return result;
    }

    public String toString()
    {
        return (new StringBuilder()).append("FragmentInfo [mContainerId=").append(containerId).append(", mCls=").append(fragmentClass).append(", mArgs=").append(arguments).append("]").toString();
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeSerializable(fragmentClass);
        // Unboxing here means containerId must be non-null when the object is written.
        out.writeInt(containerId.intValue());
        out.writeBundle(arguments);
    }

    public static final Creator CREATOR = new FragmentInfoCreator();

}
