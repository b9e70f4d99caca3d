/*
 * Wraps the default MMKV instance behind a lazily created singleton with typed helpers. Values are
 * written through one encode method that dispatches on the runtime type. They are read back
 * through per-type decode methods, most of which return a fixed default when the key is absent.
 */
package cn.dorlatec.betauper.utils;

import android.os.Parcelable;

import com.tencent.mmkv.MMKV;

import java.util.Collections;
import java.util.Set;

public class MkvUtil {

    private static MkvUtil mKvUtil;
    private static MMKV smMKV;

    /**
     * Double-checked creation of the wrapper. smMKV is fetched on every call until it is set, so
     * getInstance must run before any instance method uses it.
     */
    public static MkvUtil getInstance() {
        if (mKvUtil == null) {
            synchronized (MkvUtil.class) {
                if (mKvUtil == null) {
                    mKvUtil = new MkvUtil();
                }
            }
        }
        if (smMKV == null) {
            smMKV = MMKV.defaultMMKV();
        }
        return mKvUtil;
    }

    /**
     * o must not be null. A Parcelable is read back with decodeParcelable; a type not listed is
     * stored as its toString text, so it can only be read back with decodeString.
     */
    public void encode(String key,Object o)
    {
        // Anything that matches no branch, such as a Set of strings, falls through to the toString
        // branch.
        if (o instanceof String)
        {
            smMKV.encode(key, (String) o);
        }
        else if (o instanceof Integer)
        {
            smMKV.encode(key, (Integer) o);
        }
        else if (o instanceof Boolean)
        {
            smMKV.encode(key, (Boolean) o);
        }
        else if (o instanceof Float)
        {
            smMKV.encode(key, (Float) o);
        }
        else if (o instanceof Long)
        {
            smMKV.encode(key, (Long) o);
        }
        else if (o instanceof Double)
        {
            smMKV.encode(key, (Double) o);
        }
        else if (o instanceof byte[])
        {
            smMKV.encode(key,  (byte[]) o);
        }
        else if (o instanceof Parcelable)
        {
            smMKV.encode(key, (Parcelable) o);
        }else
        {
            smMKV.encode(key, o.toString());
        }
    }

    /**
     * Missing keys give 0 here and false, "" or an empty set in the other decoders, so an absent
     * value cannot be told apart from a stored zero or blank.
     */
    public Integer decodeInt(String key) {
        return smMKV.decodeInt(key, 0);
    }

    public Double decodeDouble(String key) {
        return smMKV.decodeDouble(key, 0);
    }

    public Long decodeLong(String key) {
        return smMKV.decodeLong(key, 0);
    }

    public Boolean decodeBoolean(String key) {
        return smMKV.decodeBool(key, false);
    }

    public Float decodeFloat(String key) {
        return smMKV.decodeFloat(key, 0.0f);
    }

    public byte[] decodeBytes(String key) {
        return smMKV.decodeBytes(key);
    }

    public String decodeString(String key) {
        return smMKV.decodeString(key, "");
    }

    /**
     * encode has no Set branch, so a set written through this class is stored as text and cannot
     * be read back here.
     */
    public Set<String> decodeStringSet(String key) {
        return smMKV.decodeStringSet(key, Collections.<String>emptySet());
    }

    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        return smMKV.decodeParcelable(key, tClass);
    }

    public void removeValueForKey(String key)
    {
        smMKV.removeValueForKey(key);
    }
    public void removeValuesForKeys(String[] key)
    {
        smMKV.removeValuesForKeys(key);
    }
    public void clearAll()
    {
        smMKV.clearAll();
    }


}
