/*
 * Holds the user's profile as a process-wide singleton persisted in the private file session.dat.
 * save builds an instance from a JSON object, writes it through the inherited store method and
 * publishes it. getInstance lazily restores the instance from the same file using double-checked
 * locking, and clear drops the instance and deletes the file. All three take sSyncObject, so a
 * clear cannot interleave with a save. When the file is missing or unreadable, getInstance logs
 * the exception and returns null, and each later call tries the read again.
 */
package com.valrelio.mobile.core.preferences;

import android.content.Context;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.entities.ReflectiveSettings;
import com.valrelio.skycaddie.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AppLog;

public class UserSettings extends ReflectiveSettings
{
  public static final String MALE = "M";
  public static final String FEMALE = "F";
  public static final int MEMBERSHIP_LEVEL_BASIC = 0;
  public static final int MEMBERSHIP_LEVEL_SILVER_OR_ADDICT = 1;
  public static final int MEMBERSHIP_LEVEL_GOLDEN_OR_ADDICT_P = 2;
  public static final String SESSION_FILE_NAME = "session.dat";

  public int accessMemberLevel;
  public int avatarHeight;
  public String avatarUrl;
  public int avatarWidth;
  public Double averageScore;
  public Double handicap;
  public boolean isMale;
  public boolean isPremiumUser;
  public boolean isPrivate;
  public boolean is_trial;
  public String email;
  public String firstName;
  public int memberLevel;
  public long expire_date;
  public boolean mIsUseMeters;
  public String username;
  public Integer userId;

  /**
   * volatile so the unlocked null check in getInstance sees a fully built instance.
   */
  private static volatile UserSettings sInstance = null;
  private static final Object sSyncObject = new Object();

  /**
   * Read at construction, so every instance, including those from the no-argument constructor, can
   * resolve string resources.
   */
  private final Context mContext = SkyApp.getInstance().getApplicationContext();
  public boolean isScoring;

  public static boolean clear(Context context)
  {
    synchronized (sSyncObject)
    {
      sInstance = null;
      // Returns whether the file was deleted; the instance is nulled first, so the next
      // getInstance rereads the file.
      return context.deleteFile("session.dat");
    }
  }

  public static UserSettings getInstance()
  {
    if (sInstance == null)
      synchronized (sSyncObject)
      {
        // The second check under the lock stops two threads that both passed the first check from
        // both reading the file.
        if (sInstance == null)
          try
          {
            UserSettings settings = new UserSettings();
            FileInputStream inputStream = SkyApp.getInstance().getApplicationContext().openFileInput("session.dat");
            try
            {
              settings.restore(inputStream);
            } finally
            {
              inputStream.close();
            }
            // Published only after restore finishes, so a failed read leaves sInstance null.
            sInstance = settings;
          } catch (IOException e){
        	  AppLog.logException(e);
        }
      }
    return sInstance;
  }

  public static UserSettings save(Context context, JSONObject jsonObject)
    throws IOException, IllegalAccessException, JSONException
  {
    synchronized (sSyncObject)
    {
      // Parsing happens before the file is opened, so bad JSON throws without touching the stored
      // session.
      UserSettings settings = new UserSettings(jsonObject);
      // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier session file.
      FileOutputStream outputStream = context.openFileOutput("session.dat", 0);
      try
      {
        settings.store(outputStream);
      } finally
      {
        outputStream.close();
      }
      // The in-memory instance changes only after store succeeded; if writing throws, the previous
      // instance stays current.
      sInstance = settings;
      return sInstance;
    }
  }

  public String getPremiumLevelString()
  {
    // Only isPremiumUser decides the label; memberLevel is not consulted.
    if (isPremiumUser) 
      return mContext.getString(R.string.premium);
    
    return mContext.getString(R.string.basic);
  }

  private UserSettings(JSONObject object) throws JSONException
  {
    this();
    username = object.getString("username");
    userId = Integer.valueOf(object.getInt("id"));
    memberLevel = object.getInt("member_level");
    email = object.getString("email");
    firstName = object.getString("firstName");
    isPrivate = object.getBoolean("is_private");
    isPremiumUser = object.getBoolean("is_premium");
    // Non-premium users get level 0 whatever member_level says, e.g. is_premium false with
    // member_level 2 gives accessMemberLevel 0.
    if (!isPremiumUser) 
      accessMemberLevel = 0;
    else
      accessMemberLevel = memberLevel;
    
    // isNull is also true for an absent key, so handicap and averageScore stay null when missing
    // or JSON null.
    if (!object.isNull("handicap"))
      handicap = Double.valueOf(object.getDouble("handicap"));
    
    if (!object.isNull("avg_score"))
      averageScore = Double.valueOf(object.getDouble("avg_score"));
    
    // Any value other than exactly "yards" or "meters" (case-sensitive) aborts construction with
    // an unchecked exception.
    String str = object.getString("unit_of_measure");
    if (str.equals("yards")) 
      mIsUseMeters = false;
    else if (str.equals("meters")) 
      mIsUseMeters = true;
    else
      throw new IllegalArgumentException("Json with the field 'unit_of_measure' with value '" + str + "' was not expected.");
    
    // The same strict check for gender: only "M" or "F" is accepted.
    String sex = object.getString("gender");
    if (sex.equals("M")) 
      isMale = true;
    else if (sex.equals("F")) 
      isMale = false;
    else 
      throw new IllegalArgumentException("Json with the field 'gender' with value '" + sex + "' was not expected.");


    if (!object.isNull("is_trial"))
      is_trial = object.getBoolean("is_trial");
    else
      is_trial = false;
    
    // A missing or null expire_date is stored as 0.
    if (!object.isNull("expire_date"))
      expire_date = object.getLong("expire_date");
    else
      expire_date = 0;
    
    // avatar is required: a missing object, or a missing height, width or src inside it, throws
    // JSONException.
    JSONObject avatarObject = object.getJSONObject("avatar");
    avatarHeight = avatarObject.getInt("height");
    avatarWidth = avatarObject.getInt("width");
    avatarUrl = avatarObject.getString("src");
  }
  
  /**
   * Leaves the fields at their defaults for restore to fill in getInstance; the JSON constructor
   * chains here first.
   */
  private UserSettings(){}
  
}
