package com.belrerel.android.momentum.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {

    //region Public Methods
    public static final Uri stringToAndroidUri(final String uriStr) {
        return Uri.parse(uriStr);
    }

    public static final URI stringToJavaUri(final String uriStr)
            throws URISyntaxException {

        // Build the URI from its parts so that characters such as spaces
        // get escaped (' ' -> '%20').

        // Get the Android Uri from the String.
        Uri uri = UriUtils.stringToAndroidUri(uriStr);

        // Return the Java URI from the Android Uri.
        String scheme = uri.getScheme();
        String fragment = uri.getFragment();
        URI result = uri.isOpaque()
                ? new URI(scheme, uri.getSchemeSpecificPart(), fragment)
                : new URI(scheme, uri.getAuthority(), uri.getPath(), uri.getQuery(), fragment);
        return result;
    }

    /**
     * Return an absolute URI resolved against a base URI if needed
     * @param baseUri The URI that will be used as the base, if the new uriStr is relative
     * @param uriStr The String that represents the URI to return
     * @return The resolved URI, or the parsed uriStr if it is already absolute
     */
    public static final Uri resolveUri(final Uri baseUri, final String uriStr) {
        // baseUri must have a scheme, or getScheme() below throws NullPointerException. An
        // absolute uriStr is returned as parsed.
        Uri newUri = stringToAndroidUri(uriStr);
        if (!newUri.isAbsolute()) {

            // PDF URLs appended with a fragment (#<page number>) represent PDF document page numbers,
            // which need to be kept as a fragment when resolving against a file base URI.

            final Uri.Builder builder = baseUri.buildUpon();
            builder.appendEncodedPath(newUri.getEncodedPath());
            final String updatedEncodedFragment = newUri.getEncodedFragment();

            // File URIs are appended as is, unless they are a PDF URL with a page number fragment.
            if (baseUri.getScheme().equalsIgnoreCase("file")
                    && (updatedEncodedFragment == null || !uriStr.matches("^.*.[pP][dD][fF]#[0-9]+$"))){
                // Reached for file bases unless uriStr ends in .pdf#<digits>. The whole of uriStr
                // is appended as an encoded path.
                newUri = Uri.withAppendedPath(baseUri, uriStr);
            } else {
                if (updatedEncodedFragment != null)
                    builder.encodedFragment(updatedEncodedFragment);

                final String updatedEncodedQuery = newUri.getEncodedQuery();
                if (updatedEncodedQuery != null) {
                    builder.encodedQuery(updatedEncodedQuery);
                }

                newUri = builder.build();
            }

        }
        return newUri;
    }

    /**
     * Extracts a File from a uri
     *
     * @param uri		the uri to extract the File from
     * @return		the File
     * @throws NullPointerException if the uri is null
     * @throws IllegalArgumentException if the uri is not an absolute file URI
     */
    public static File fileFromUri(final Uri uri) {
        if (uri == null) {
            throw new NullPointerException("URI must not be null.");
        }
        // Relative URIs have no scheme, so a bare path like "/sdcard/x" is rejected. getPath
        // returns the decoded path, so "%20" becomes a space.
        if (uri.isRelative() || !isFileUri(uri)) {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }
        return new File(uri.getPath());
    }

    /**
     * Determines whether a URI is a file URI
     *
     * @param uri		the URI to check
     * @return			true if the URI uses the file scheme
     */
    public static boolean isFileUri(final Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Determines whether a URI is an http or https URI
     *
     * @param uri		the URI to check
     * @return			true if the URI uses the http or https scheme
     */
    public static boolean isHttpUri(final Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Determines whether a URI can be resolved: a file URI if the file exists,
     * an http(s) URI if we are online, and any other URI always.
     *
     * @param uri		the URI to check
     * @param networkUtils	network utils used to check whether we are online
     * @return			true if the URI can be resolved
     */
    public static boolean isResolvableUri(final Uri uri, final NetworkUtils networkUtils) {
        // If this is a local file, then it can be resolved if it exists.
        //Note that this only checks if the URI exists and does not verify its content.
        if ((isFileUri(uri) && fileFromUri(uri).exists()) ||              //checks url exists.
                //If this is not a local file, then it can be
                //resolved if we are not dealing with an HTTP URL or we
                //are online.  We don't bother to check network connectivity
                // for other scheme types.
                ((!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline())))) {

            // File URIs need an existing file, and http or https needs the device online. Every
            // other scheme counts as resolvable without any check.
            return true;
        }
        return false;
    }

    public static boolean isUriValid(final String uriString){
        if (Strings.isNullOrEmpty(uriString))
            return false;

        final Uri srcUri = stringToAndroidUri(uriString);
        // Only a scheme is required: "foo/bar" fails and "x:y" passes.
        return !(srcUri == null || srcUri.getScheme() == null);
    }

    public static boolean isFileUriValid(final String uriString){
        boolean validFile = false;

        if (!Strings.isNullOrEmpty(uriString)) {
            try {
                // Any file-scheme string passes, and the file need not exist. A relative or
                // non-file URI throws and is reported as false.
                final File file = UriUtils.fileFromUri(stringToAndroidUri(uriString));
                if (file != null) {
                    validFile = true;
                }
            } catch (final Exception e) {
                //Malformed URI
            }
        }

        return validFile;
    }

    public static String combinePathParts(final String part1, final String part2) {
        String result;
        // Exactly one slash joins the parts: "a/" with "/b" and "a" with "b" both give "a/b".
        // Neither part may be null.
        if ((part1.endsWith("/") && !part2.startsWith("/")) || (!part1.endsWith("/") && part2.startsWith("/"))) {
            // Just concatenate
            result = part1 + part2;
        } else if (part1.endsWith("/") && part2.startsWith("/")) {
            // Remove the one
            result = part1 + part2.substring(1);
        } else {
            // Missing one
            result = part1 + "/" + part2;
        }
        return result;
    }

    public static String getMimeType(final Uri uri) {
        String mimeType = null;
        // A missing or unknown extension yields null.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    //endregion
}
