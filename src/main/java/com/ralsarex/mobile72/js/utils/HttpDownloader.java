/*
 * Fetches content over HTTP, either as one string or into a file on storage; getInputStreamFromURL
 * opens the connection for the other methods. downFile skips the download when the target already
 * exists. downloadPlugin moves an existing APK to the backup directory, downloads a fresh copy,
 * and moves the old copy back if writing fails. Every method catches its own exceptions and
 * reports failure through an empty string, null or -1 instead of throwing.
 */
package com.ralsarex.mobile72.js.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {

    /**
     * 从一个URL地址中获取文本内容
     */
    public String download(String urlStr) {
        StringBuffer sb = new StringBuffer();
        String line = null;
        BufferedReader buffer = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url
                    .openConnection();
            // Lines are decoded with the platform default charset and appended without their line
            // breaks, so a body of "a\nb" comes back as "ab". On any failure the text read so far,
            // possibly empty, is returned.
            buffer = new BufferedReader(new InputStreamReader(
                    urlConn.getInputStream()));
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {

                    e.printStackTrace();

                }
            }

        }

        return sb.toString();

    }

    /**
     * Returns 1 when path + fileName already exists, 0 after a successful download, and -1 when
     * the write yields null or anything throws. path is joined to fileName as plain text, so it
     * must end with a separator.
     */
    public static int downFile(String url, String path, String fileName) {

        int ret = -1;
        InputStream input = null;

        try {

            File file = new File(path + fileName);

            /** 判断文件是否存在 **/
            boolean isFileExisted = FileUtils.doesExisted(file);

            /** 如果存在直接返回，而不走下载流程。 **/

            if (isFileExisted) {

                ret = 1;

                return ret;

            } else {

                input = getInputStreamFromURL(url);

                File resultFile = FileUtils.write2SDFromInput(path, fileName,
                        input);

                if (resultFile == null) {

                    ret = -1;

                    return ret;

                } else {

                    ret = 0;

                    return 0;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

            return ret;

        } finally {

            // Runs on every exit, including the early returns inside try, so the stream is closed
            // however the method leaves.
            if (input != null) {

                try {

                    input.close();

                } catch (IOException e) {

                    e.printStackTrace();

                }

            }

        }

    }

    // 插件的升级与重新下载

    public static int downloadPlugin(String packageName, String url, String path,
                                     String fileName) {

        int ret = -1;
        InputStream input = null;

        try {

            // 旧APK名

            String apkOldName = fileName.substring(0,
                    fileName.length() - ".apk".length());

            // apkOldName drops the last four characters, assuming a ".apk" suffix: "demo.apk"
            // gives "demo" and the backup "demo_old.apk". A name shorter than four characters
            // throws, and the method returns -1.
            File file = new File(path + fileName);

            // Names the moved copy in the backup directory before it is renamed; the move must
            // come first, because renameTo acts on this path.
            File fileOldApk = new File(FileUtils.getPluginApkBakFile()
                    + fileName);

            /** 判断文件是否存在 **/
            boolean isFileExisted = FileUtils.doesExisted(file);

            if (isFileExisted) {
                // 把当前已经存在的APK移动到备份目录中

                FileUtils.moveFile(path + fileName,
                        FileUtils.getPluginApkBakFile() + fileName);

                // 把移动过来的文件重命名为以 _old.apk 结尾

                fileOldApk.renameTo(new File(FileUtils.getPluginApkBakFile()
                        + apkOldName + "_old.apk"));

                input = getInputStreamFromURL(url);

                File resultFile = FileUtils.write2SDFromInput(path, fileName,
                        input);

                // A failed write moves "_old.apk" back to path + fileName and returns -1; a
                // successful replacement returns 1, and a first download returns 0.
                if (resultFile == null) {

                    //http请求不成功，还原旧APK
                    FileUtils.moveFile(FileUtils.getPluginApkBakFile()
                            + apkOldName + "_old.apk", path + fileName);

                    ret = -1;

                    return ret;

                } else {

                    ret = 1;

                    return ret;
                }

            } else {

                //直接从网络上下载APK插件的过程
                input = getInputStreamFromURL(url);

                File resultFile = FileUtils.write2SDFromInput(path, fileName,
                        input);

                if (resultFile == null) {

                    ret = -1;

                    return ret;

                } else {

                    ret = 0;

                    return 0;
                }

            }

        } catch (Exception e) {

            e.printStackTrace();
            return ret;

        } finally {

            if (input != null) {

                try {

                    input.close();

                } catch (IOException e) {

                    e.printStackTrace();

                }

            }

        }
    }

    /**
     * Returns the response stream, which the caller must close, or null when the URL is malformed
     * or the request fails; getInputStream throws for HTTP error status codes.
     */
    public static InputStream getInputStreamFromURL(String urlStr) {

        InputStream inputStream = null;
        try {

            URL url = new URL(urlStr);

            HttpURLConnection urlConn = (HttpURLConnection) url
                    .openConnection();

            inputStream = urlConn.getInputStream();

        } catch (MalformedURLException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return inputStream;

    }

}
