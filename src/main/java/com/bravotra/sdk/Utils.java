/*
 * Static helpers for an Android SDK that move text between strings and storage. They write text to
 * system temp files or app-private files and read it back from raw resources, assets, class-loader
 * resources or private files; they also show a toast and check a permission. The methods share no
 * state, and each opens and closes its own streams. The loaders append a line break after every
 * line read, so non-empty results end with one. Most failures are logged or printed and returned
 * as null, except getSrc and getBase, which return the exception text.
 */
package com.bravotra.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class Utils {


    /**
     *
     * @param message - to be displayed to the user
     */
    public static void makeToast(Context c, String message) {

        Toast.makeText(c, message, Toast.LENGTH_LONG).show();

    }

    /**
     * @return path of temp file in filesystem
     */
    public static String WriteTemp(String data, String prefix, String postfix) {

        FileOutputStream fop;
        File file;

        String fPath = null;

        try {

            // createTempFile puts random characters between prefix and suffix, so calls never
            // collide: prefix "page" and postfix "html" give something like page123.html in the
            // default temp directory. A prefix shorter than three characters throws
            // IllegalArgumentException, which the Throwable catch turns into a null return.
            file = File.createTempFile(prefix, "." + postfix);
            fop = new FileOutputStream(file);

            try {

                fop.write(data.getBytes(Charset.forName("UTF-8")));

                Log.d("BravoTraUtilsLog", "temp absolute path: " + file.getAbsolutePath());
                // The path is set only after the write succeeds, so any failure before this point
                // returns null.
                fPath = file.getAbsolutePath();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // If close fails, the outer IOException catch handles it, but fPath is already
                // set, so the path is still returned.
                fop.close();
            }


        } catch (IOException e) {
            e.printStackTrace();

        } catch (Throwable e) {
            // any other failure just yields the path found so far
        }


        return fPath;
    }

    /**
     * Reads with the platform default charset and appends '\n' after each line, so "a\r\nb" comes
     * back as "a\nb\n". An IOException during reading returns null, and any text read so far is
     * dropped.
     */
    public static String readRawTextFile(Context ctx, int resId) {

        String result = null;

        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return result;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                Log.e("BravoTraUtilsLog", "cant close buffer", e);
            }
        }

        result = text.toString();

        return result;
    }

    private static String internalLoad(Context ctx, String fileName) {

        String result = null;

        Log.d("BravoTraUtilsLog", "internalLoad, fileName: " + fileName);

        // The loader of the context's runtime class is tried first, then the context's own class
        // loader.
        InputStream inputStream = ctx.getClass().getClassLoader().getResourceAsStream(fileName);


        if (inputStream == null) {
            inputStream = ctx.getClassLoader().getResourceAsStream(fileName);
        }

        InputStreamReader inputreader = null;
        try {
            // The JVM guarantees UTF-8 support, so this catch is not expected to run.
            inputreader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return result;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                Log.e("BravoTraUtilsLog", "cant close buffer", e);
            }
        }

        result = text.toString();

        return result;
    }

    public static String LoadResourceFile(Context ctx, String fileName) {

        String result = null;

        BufferedReader bufferedReader = null;

        StringBuilder builder = new StringBuilder();

        InputStreamReader streamReader = null;

        // assets first, class loader resources as a fallback
        try {
            // Assets are decoded as UTF-8, while readRawTextFile uses the default charset.
            streamReader = new InputStreamReader(ctx.getAssets().open(fileName), "UTF-8");
        } catch (IOException e) {
            Log.d("BravoTraLog", "Unable to read from assets, will look in root");
        }

        if (streamReader == null) {
            // Whatever internalLoad returns, including null, becomes the result unchanged.
            result = internalLoad(ctx, fileName);
        } else {

            try {

                String line;

                bufferedReader = new BufferedReader(streamReader);

                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line).append('\n');
                }

            } catch (Exception e) {

                // Any error while reading the asset returns null, not the partial text.
                return null;

            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    Log.e("BravoTraUtilsLog", "cant close buffer", e);
                }
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * Reads a file from the app's private files directory. A missing file gives null.
     */
    public static String read(Context c, String name) {

        FileInputStream fis;
        try {
            fis = c.openFileInput(name);
        } catch (FileNotFoundException e) {
            Log.d("BravoTraUtilsLog", e.getMessage());
            return null;
        }

        BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis));

        StringBuilder stringBuilder = new StringBuilder();
        // Lines are joined with the system line separator, not '\n', so "a\nb" comes back as "a" +
        // ls + "b" + ls.
        String ls = System.getProperty("line.separator");

        String line;

        try {
            while ((line = bufReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

        } catch (Exception ex) {
            return null;
        } finally {
            try {
                bufReader.close();
            } catch (IOException e) {
                return null;
            }
        }

        // An empty file yields null, not "". A file holding just one line break still yields the
        // separator.
        if (stringBuilder.toString().length() == 0)
            return null;

        return stringBuilder.toString();
    }


    public static String getSrc(String content, String fileName) {
        String tDir = System.getProperty("java.io.tmpdir");

        try {
            PrintWriter srcFile = new PrintWriter(tDir + "/" + fileName);
            srcFile.println(content);
            srcFile.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return e.toString();
        }

        // fileName is the whole file name inside the temp directory, so equal names
        // overwrite each other.
        return "file://" + tDir + "/" + fileName;
    }

    public static String getBase(String content, String fileName) {
        String tDir = System.getProperty("java.io.tmpdir");
        String ret = "";

        PrintWriter srcFile = null;
        try {

            srcFile = new PrintWriter(tDir + "/" + fileName);
            srcFile.write(content);
            ret = "file://" + tDir + "/";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = e.toString();
        } finally {
            if (srcFile != null)
                srcFile.close();
        }

        return ret;
    }

    /**
     * MODE_PRIVATE replaces any existing file with the same name, and the text is encoded in the
     * platform default charset. Failures are only logged, so the caller cannot tell whether the
     * data was saved.
     */
    public static void write(Context c, String name, String data) {
        FileOutputStream fos;
        try {
            fos = c.openFileOutput(name, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.d("BravoTraUtilsLog", "file not found");
            return;
        }

        BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(fos));

        try {
            bufWriter.write(data);
            bufWriter.flush();

        } catch (IOException ex) {
            Log.d("BravoTraUtilsLog", "unable to write");
        } finally {
            try {
                bufWriter.close();
            } catch (IOException e) {
                return;
            }
        }

    }


    public static boolean checkWriteExternalPermission(Context context, String permissionSuffix) {
        // permissionSuffix is the bare suffix of the permission name; the prefix is added here.
        String permission = "android.permission." + permissionSuffix;

        // checkCallingOrSelfPermission succeeds if either the process calling in over IPC or this
        // app holds the permission. The suffix "WRITE_EXTERNAL_STORAGE" checks
        // "android.permission.WRITE_EXTERNAL_STORAGE", but any suffix is accepted.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


}
