/*
 * Holds an optional user profile made of a birthdate, a gender and an age range, and maps it to
 * and from a JSON object with the keys birthdate, gender, min_age and max_age. Every constructor
 * goes through the setters, so a future birthdate becomes null, a null gender becomes UNDEFINED
 * and a negative age becomes 0. Dates are written and read with one shared MM/dd/yyyy formatter,
 * so only the day survives a round trip, and equals and hashCode compare at that day precision.
 * The static helpers and isSaved call restore or clear from the superclass on a fresh default
 * instance.
 */
package com.nornera.android.profile;

import android.content.Context;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.private_.dg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends dg
{
    private static final long serialVersionUID = -1436729049804573382L;
    private static final int VERSION = 0;
    private static final String UNIQUE_NAME = "UserProfile";
    private static final boolean CRYPTOGRAPHY_ENABLED = true;
    /**
     * The pattern drops the time of day, and the fixed locale keeps the output independent of the
     * device locale.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
    /**
     * Zero means "not set": setAgeRange clamps negative ages up to it, and parseToJSON leaves out
     * any age that is not above it.
     */
    public static final int AGE_UNDEFINED = 0;
    /**
     * Gender options.
     */
    public enum Gender
    {
        /**
         * For male.
         */
        MALE("masculine"),

        /**
         * For female.
         */
        FEMALE("feminine"),

        /**
         * Use if you are not providing any value.
         */
        UNDEFINED("undefined");

        /**
         * This is the string written under the "gender" key and matched by genderFromValue.
         */
        private final String value;

        Gender(String value)
        {
            this.value = value;
        }

        /**
         * Gets the value of the gender option.
         *
         * @param value the value
         * @return the gender from value
         * @hide
         */
        public static Gender genderFromValue(String value)
        {
            // A null value, "undefined" and any unknown string all give UNDEFINED, and matching is
            // case-sensitive, so "Masculine" also gives UNDEFINED.
            if(value == null || value.equals(UNDEFINED.getValue()))
            {
                return UNDEFINED;
            }
            else
            {
                if(value.equals(MALE.getValue()))
                {
                    return MALE;
                }
                else if (value.equals(FEMALE.getValue()))
                {
                    return FEMALE;
                }
                else
                {
                    return UNDEFINED;
                }
            }
        }

        /**
         * Gets the gender value string.
         *
         * @return the value
         * @hide
         */
        public String getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            // Returns the wire string, so UserProfile.toString prints, for example, "masculine"
            // rather than MALE.
            return getValue();
        }
    }

    private Date mBirthdate;
    private Gender mGender;
    private int mMinAge;
    private int mMaxAge;

    public UserProfile()
    {
        this(Gender.UNDEFINED, null, AGE_UNDEFINED, AGE_UNDEFINED);
    }

    public UserProfile(Gender gender, Date birthdate)
    {
        this(gender, birthdate, AGE_UNDEFINED, AGE_UNDEFINED);
    }

    public UserProfile(Gender gender, int minAge, int maxAge)
    {
        this(gender, null, minAge, maxAge);
    }

    /**
     * Calls the setters instead of assigning fields, so the same normalisation applies to every
     * public constructor.
     */
    private UserProfile(Gender gender, Date birthdate, int minAge, int maxAge)
    {
        super(VERSION, CRYPTOGRAPHY_ENABLED);

        setGender(gender);
        setBirthdate(birthdate);
        setAgeRange(minAge, maxAge);
    }

    public static UserProfile getSavedProfile(Context context)
    {
        UserProfile userProfile = new UserProfile();
        // Returns null when restore reports failure, and otherwise returns the instance that
        // restore filled in.
        return !userProfile.restore(context) ? null : userProfile;
    }

    public static boolean clearSavedProfile(Context context)
    {
        return new UserProfile().clear(context);
    }

    public Date getBirthdate()
    {
        return mBirthdate;
    }

    public void setBirthdate(Date birthdate)
    {
        // A birthdate in the future is stored as null rather than rejected, and the check is to
        // the millisecond, so a later time today also counts as future.
        if(birthdate != null && birthdate.getTime() > System.currentTimeMillis())
        {
            this.mBirthdate = null;
        }
        else
        {
            this.mBirthdate = birthdate;
        }
    }

    public Gender getGender()
    {
        return mGender;
    }

    public void setGender(Gender gender)
    {
        this.mGender = gender != null ? gender : Gender.UNDEFINED;
    }

    public void setAgeRange(int min, int max)
    {
        // The range is not checked for order; for example, (-5, 30) stores 0 and 30, and (40, 20)
        // is kept as it is.
        this.mMinAge = Math.max(0, min);
        this.mMaxAge = Math.max(0, max);
    }

    public int getMinAge()
    {
        return mMinAge;
    }

    public int getMaxAge()
    {
        return mMaxAge;
    }
    @Override
    public JSONObject parseToJSON() throws InvalidMappingException
    {
        return parseToJSON(null);
    }

    public JSONObject parseToJSON(JSONObject modelObject) throws InvalidMappingException
    {
        // When an object is passed in, the keys are added to the caller's object and overwrite any
        // entries with the same names.
        if(modelObject == null)
        {
            modelObject = new JSONObject();
        }

        try
        {
            if(mBirthdate != null)
            {
                modelObject.put("birthdate", sDateFormat.format(mBirthdate));
            }

            // Unset fields are left out, so a default profile gives an empty JSON object.
            if(mGender != null && mGender != Gender.UNDEFINED)
            {
                modelObject.put("gender", mGender.getValue());
            }

            if(mMinAge > AGE_UNDEFINED)
            {
                modelObject.put("min_age", mMinAge);
            }

            if(mMaxAge > AGE_UNDEFINED)
            {
                modelObject.put("max_age", mMaxAge);
            }

            return modelObject;
        }
        catch (JSONException e)
        {
            throw new InvalidMappingException("UserProfile mapping has failed", e);
        }
    }

    @Override
    public void parseFromJSON(JSONObject data) throws InvalidMappingException
    {
        try
        {
            // Missing ages default to 0; these fields are assigned directly, so the setters'
            // clamping and future-date check do not run here.
            mMinAge = data.optInt("min_age", AGE_UNDEFINED);
            mMaxAge = data.optInt("max_age", AGE_UNDEFINED);

            if(data.has("birthdate"))
            {
                // Parsing gives midnight of that day in the formatter's default time zone.
                mBirthdate = sDateFormat.parse(data.getString("birthdate"));
            }
            else
            {
                mBirthdate = null;
            }

            if(data.has("gender"))
            {
                // An unrecognised gender string becomes UNDEFINED rather than an error.
                mGender = Gender.genderFromValue(data.getString("gender"));
            }
            else
            {
                mGender = Gender.UNDEFINED;
            }
        }
        catch (JSONException | ParseException e)
        {
            // Both JSON and date errors reach the caller as InvalidMappingException with the
            // original message.
            throw new InvalidMappingException(e.getMessage(), e);
        }
    }

    @Override
    public boolean save(Context context)
    {
        return super.save(context);
    }

    @Override
    public boolean restore(Context context)
    {
        return super.restore(context);
    }

    @Override
    public boolean clear(Context context)
    {
        boolean result = super.clear(context);

        // The fields are reset only when the superclass clear returns true; on failure the
        // instance keeps its values.
        if(result)
        {
            mBirthdate = null;
            mGender = Gender.UNDEFINED;
            mMinAge = AGE_UNDEFINED;
            mMaxAge = AGE_UNDEFINED;
        }

        return result;
    }

    public boolean isSaved(Context context)
    {
        // A failed restore gives null, and equals returns false for null, so isSaved is then
        // false.
        return this.equals(getSavedProfile(context));
    }

    public boolean isValid()
    {
        // Any one set field is enough, but the age range counts only when both bounds are above
        // zero; for example, ages (0, 30) with nothing else set give false.
        return mBirthdate != null || mGender != Gender.UNDEFINED || (mMinAge > 0 && mMaxAge > 0);
    }

    @Override
    public String toString()
    {
        // A missing birthdate prints as "null".
        return String.format(
                Locale.US,
                "[Birthdate:%s] [Gender:%s] [Age Range:%s-%s]",
                mBirthdate != null ? sDateFormat.format(mBirthdate) : null,
                mGender,
                mMinAge,
                mMaxAge
        );
    }

    @Override
    protected void onUpgrade(int oldVersion, String oldData)
    {
        // Nothing to do.
    }

    @Override
    protected void onDowngrade(int savedVersion, String savedJsonModel)
    {
        // Nothing to do.
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        UserProfile that = (UserProfile) obj;

        // Birthdates match when both are null or when both fall on the same formatted day.
        if (mBirthdate != null ? that.mBirthdate == null || !compareDates(mBirthdate, that.mBirthdate) : that.mBirthdate != null)
        {
            return false;
        }
        if (mGender != that.mGender)
        {
            return false;
        }
        if (mMinAge != that.mMinAge)
        {
            return false;
        }
        if (mMaxAge != that.mMaxAge)
        {
            return false;
        }

        return true;
    }

    private boolean compareDates(Date date1, Date date2)
    {
        // Compares only the day, since the date format leaves out the time.
        // The string comparison relies on both dates being formatted with the same pattern.
        return sDateFormat.format(date1).equals(sDateFormat.format(date2));
    }

    @Override
    public int hashCode()
    {
        // Hashes the day alone, as equals compares it.
        int result = mBirthdate != null ? sDateFormat.format(mBirthdate).hashCode() : 0;
        // The constant 31 is the usual multiplier for combining field hashes in order.
        result = 31 * result + mMinAge;
        result = 31 * result + mMaxAge;
        result = 31 * result + (mGender != null ? mGender.hashCode() : 0);
        return result;
    }

    @Override
    public String getUniqueName()
    {
        // Returns the same constant for every instance, so all profiles share one name.
        return UNIQUE_NAME;
    }
}
