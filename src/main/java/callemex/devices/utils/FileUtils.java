/*
 * Chooses the folder that holds downloaded files and writes files into it: passports as <uid>.pdf,
 * prices named by their bare UID, and images decoded from base64 as <uid>.jpeg. Each writer asks
 * checkDataFolder for the folder and builds the file inside it. It rejects names whose canonical
 * path escapes that folder, then downloads through FileDownloader or writes the bytes directly.
 * Folder problems are reported with Toasts rather than exceptions.
 */
package callemex.devices.utils;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import callemex.devices.R;
import callemex.devices.json.RequestEnum;
import callemex.devices.model.StorageEnum;

public class FileUtils{

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Проверка чтения
     *
     * @return
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Проверка карты
     *
     * @return
     */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * Проверка наличия папки для данных
     *
     * @param storageEnum
     */
    public static File checkDataFolder(Context context, StorageEnum storageEnum) {
        // CARD returns a removable external app folder if one is found, otherwise the internal
        // passports folder, and DEVICE always returns the internal passports folder; any other
        // value returns null. With CARD and unwritable storage a Toast is shown and null is
        // returned, while a failed mkdir only shows a Toast and the path is still returned.
        File file = null;

        if (storageEnum.equals(StorageEnum.CARD)) {
            //если телефон поддерживает запись
            if (isExternalStorageWritable()) {
                file = new File(context.getFilesDir(), "/passports");

                // Entries can be null for volumes that are not currently available, hence the null
                // check; the first existing removable directory wins.
                File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
                for (File dir : dirs) {
                    if (dir != null && dir.exists()) {
                        try {
                            // This check throws for paths that are not on a known storage volume;
                            // catching per directory keeps the scan going.
                            if (Environment.isExternalStorageRemovable(dir)) {
                                file = dir;
                                break;
                            }
                        } catch (Exception e) {
                            Log.e("TAG", e.toString());
                        }
                    }
                }

                if (!file.exists()) {
                    // mkdir creates only the last level; the app files directory above it already
                    // exists.
                    boolean mkdir = file.mkdir();
                    if (!mkdir) {
                        Toast.makeText(context, String.format(context.getResources().getString(R.string.settings_create_folder_error), file.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.settings_check_external_folder_error), Toast.LENGTH_LONG).show();
            }
        } else if (storageEnum.equals(StorageEnum.DEVICE)) {
            file = new File(context.getFilesDir(), "/passports");

            if (!file.exists()) {
                boolean mkdir = file.mkdir();
                if (!mkdir) {
                    Toast.makeText(context, String.format(context.getResources().getString(R.string.settings_create_folder_error), file.getAbsolutePath()), Toast.LENGTH_LONG).show();
                }
            }
        }

        return file;
    }

    /**
     * Compares canonical paths, so '..' and links are resolved first. A separator is appended to
     * the base, so a sibling folder that shares the prefix is rejected. Example: with base
     * /x/passports, a UID of ../y resolves to /x/y and fails, and /x/passports2/a also fails. A
     * null folder is measured against the working directory, and an IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = (folder != null ? folder : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Скачать паспорт
     * @param requestEnum
     * @param fileUID
     * @return путь к полученному файлу
     */
    public static File downloadDevice(Context context, RequestEnum requestEnum, String fileUID){
        // The UID is appended to the URL as is, with no encoding.
        String fileURL = Utils.getApiUrl(context) + requestEnum.getValue() + fileUID;
        String fileName = String.format("%s.pdf", fileUID);

        File filePath = FileUtils.checkDataFolder(context, Utils.getStorageEnum(context));
        File file = new File(filePath, fileName);
        if(!isInsideFolder(filePath, file)){
            return null;
        }
        // Deleting and recreating leaves an empty file in place before the download; a failed
        // createNewFile is only logged, and the download still writes to the same path.
        if(file.exists()){
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return FileDownloader.downloadFile(fileURL, file);
    }

    /**
     * Скачать прайс
     * @param requestEnum
     * @param fileUID
     * @return путь к полученному файлу
     */
    public static File downloadPrice(Context context, RequestEnum requestEnum, String fileUID){
        String fileURL = Utils.getApiUrl(context) + requestEnum.getValue() + fileUID;
        String fileName = String.format("%s", fileUID);

        // Prices always go to internal storage, whatever the storage setting.
        File filePath = FileUtils.checkDataFolder(context, StorageEnum.DEVICE);
        File file = new File(filePath, fileName);
        if(!isInsideFolder(filePath, file)){
            return null;
        }
        if(file.exists()){
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return FileDownloader.downloadFile(fileURL, file);
    }

    /**
     * загрузить из base64
     * @param context
     * @param fileUID
     * @param stringBase64
     * @return путь к полученному файлу
     */
    public static File saveBase64ToFile(Context context, String fileUID, String stringBase64){
        String fileName = String.format("%s.jpeg", fileUID);

        // Invalid base64 throws IllegalArgumentException here, before any file is touched, and
        // this method does not catch it.
        byte[] bytes = Base64.decode(stringBase64, Base64.DEFAULT);

        File filePath = FileUtils.checkDataFolder(context, Utils.getStorageEnum(context));
        File file = new File(filePath, fileName);
        if(!isInsideFolder(filePath, file)){
            return null;
        }

        // The image file, replaced as a whole
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Writing the image bytes to the output stream
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            // Null tells the caller that the write failed.
            file = null;
            e.printStackTrace();
        }
        return file;
    }
}
