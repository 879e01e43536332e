package kr.dorsania.model;

/**
 * A music folder found in MediaStore: its path, its name, and the files in it.
 */
public class Mp3FolderInfo {
    private String folderPath;
    private String folderName;
    private int count;
    private final StringBuilder fileNames = new StringBuilder();

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getCount() {
        return count;
    }

    public void addCount() {
        // Counted apart from addFileName. The count matches the names only if callers call both
        // for each file.
        count++;
    }

    /**
     * The file names, joined by ", " in the order they were added.
     */
    public String getFileNames() {
        return fileNames.toString();
    }

    public void addFileName(String fileName) {
        // The separator goes only between names: adding "a.mp3" then "b.mp3" gives "a.mp3, b.mp3".
        // With no names added, the result is "".
        if (fileNames.length() > 0) {
            fileNames.append(", ");
        }
        fileNames.append(fileName);
    }
}
