package com.belrerel.android.momentum.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Class for holding a three-part version number.
 */
public class Version implements Serializable, Comparable<Version> {
    //region Constants
    private static final long serialVersionUID = 1L;
    //endregion

    //region Member Members
    private static final Pattern _versionParsePattern = Pattern.compile("\\.");
    /**
     * The fields are not final because fromString and readObject set them after construction.
     */
    private int _major;
    private int _minor;
    private int _revision;
    //endregion

    //region Constructor
    /**
     * Constructs a default Version object (0, 0, 0).
     */
    public Version() {
        this(0, 0, 0);
    }

    /**
     * Constructs a Version object with a major version, a minor version, and a default revision number (0).
     * @param major The major version number.
     * @param minor The minor version number.
     */
    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    /**
     * Constructs a Version object with a major version, a minor version, and a revision number.
     * @param major The major version number.
     * @param minor The minor version number.
     * @param revision The revision number.
     */
    public Version(int major, int minor, int revision) {
        _major = major;
        _minor = minor;
        _revision = revision;
    }
    //endregion

    //region Public Property
    /**
     * Gets the major version number.
     * @return Returns the major version number.
     */
    public int getMajor() {
        return _major;
    }

    /**
     * Gets the minor version number.
     * @return Returns the minor version number.
     */
    public int getMinor() {
        return _minor;
    }

    /**
     * Gets the revision number.
     * @return Returns the revision number.
     */
    public int getRevision() {
        return _revision;
    }
    //endregion

    //region Public Methods
    /**
     * Determines if the specified Object represents the same version as the current Version object.
     * @param obj The object to compare to the current object.
     * @return true if the target object is a Version, and it represents the same version as the current object. False otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Version) {
            Version version = (Version)obj;
            // Equality matches compareTo returning 0.
            return ((version == this)
                    || ((_major == version._major)
                    && (_minor == version._minor)
                    && (_revision == version._revision)));
        }
        return false;
    }

    /**
     * Calculates the hash code of this Version object.
     * @return Returns the hash code of this Version object.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        // Example: 1.2.3 hashes to (1*37+2)*37+3 = 1446. Equal versions always hash equally.
        hashCode = (hashCode * 37) + _major;
        hashCode = (hashCode * 37) + _minor;
        hashCode = (hashCode * 37) + _revision;
        return hashCode;
    }

    /**
     * Returns the string representation of this version.
     * @return Returns the string representation of this version. For example, for version 1, 0, 11 it would return "1.0.11".
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }

    /**
     * Returns a slimmed down string representation of this version.
     * @return Returns the string representation of this version. For example, for version 1, 0, 11 it would return "1.0.11".
     * However, if the minor and revision values are both 0 (zero), only the major version would be returned (ex. "1" for a
     * version of 1.0.0. Likewise, if the revision value is 0 (zero), only the major and the minor values would be
     * returned (ex. "1.5" for a version of 1.5.0).
     */
    public String toCompactString() {
        String compactString = String.valueOf(_major);
        // minor is written whenever revision is nonzero: 1.0.5 gives "1.0.5", 1.5.0 gives "1.5",
        // 1.0.0 gives "1".
        if (!(_minor == 0 && _revision == 0)) {
            compactString += ("." + _minor);
            if(_revision != 0) {
                compactString += ("." + _revision);
            }
        }
        return compactString;
    }

    /**
     * Builds a new Version object from a version string representation that represents the major, minor, and revision
     * values. The values are parsed as decimal numbers (Base 10 numbers only).
     * @param s The version string.
     * @return Returns a new Version object represented by the specified string.
     */
    public static Version fromString(String s) {
        Version version = new Version();

        // "1.2" gives 1.2.0, and parts past the third are ignored. Parsing stops at the first
        // non-numeric part, so "1.x.3" gives 1.0.0 and "" gives 0.0.0. A null string throws
        // NullPointerException.
        String[] versionParts = _versionParsePattern.split(s);
        try {
            if (versionParts.length > 0) {
                version._major = Integer.parseInt(versionParts[0]);
                if (versionParts.length > 1) {
                    version._minor = Integer.parseInt(versionParts[1]);
                    if (versionParts.length > 2) {
                        version._revision = Integer.parseInt(versionParts[2]);
                    }
                }
            }
        } catch (NumberFormatException e) {
            // Keep the parts parsed so far.
        }

        return version;
    }
    //endregion

    //region Comparable<Version> Methods
    /**
     * Compares the current object to another object of the same type.
     *
     * @param another Version object.
     * @return An integer that indicates the relationship of the current object to the version parameter.
     */
    @Override
    public int compareTo(Version another) {
        // Fields are compared numerically in order, so 1.10.0 sorts after 1.9.5. Only the sign of
        // the result carries meaning.
        if (_major != another._major) {
            return _major - another._major;
        }
        else if (_minor != another._minor) {
            return _minor - another._minor;
        }
        else {
            return (_revision - another._revision);
        }
    }
    //endregion

    //region Serialization Methods
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The stream holds one long then three ints. readObject must read them in this order, and
        // it discards the long.
        out.writeLong(serialVersionUID);
        out.writeInt(_major);
        out.writeInt(_minor);
        out.writeInt(_revision);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong();
        _major = in.readInt();
        _minor = in.readInt();
        _revision = in.readInt();
    }
    //endregion
}
