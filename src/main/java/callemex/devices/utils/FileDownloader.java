/*
 * Downloads a URL's response body into a given file over HttpURLConnection, returning that file on
 * HTTP 200 and null on any other status or error.
 */
package callemex.devices.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Класс скачивания файлов из интернета
 *
 */
public class FileDownloader {

    private static final int MEGABYTE = 1024 * 1024;

    /**
     * Скачать файл
     * @param fileURL - http://host.example/query
     * @param outputFile - файл для сохранения
     * @return файл, если скачивание прошло успешно
     */
    public static File downloadFile(String fileURL, File outputFile) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(fileURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Reading the status code sends the request; the body is streamed only when the code
            // is exactly 200.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (InputStream inputStream = urlConnection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    int bytesRead;
                    // Copies in 1 MiB chunks; try-with-resources closes both streams even when the
                    // copy fails.
                    byte[] buffer = new byte[MEGABYTE];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            } else {
                // delete file
                outputFile.delete();
                // A non-200 answer deletes the target, so the empty file created by callers does
                // not remain.
                outputFile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            outputFile = null;
        } finally {

            urlConnection.disconnect();
        }

        return outputFile;
    }
}
