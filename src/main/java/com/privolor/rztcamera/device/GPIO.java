/*
 * Wraps one file as a pair of open input and output byte streams. The first constructor takes a
 * full path and a type and opens the streams through openFile. The second builds dir/filename.txt,
 * creating the directory and file if absent, and opens them directly. Each constructor fills only
 * its own naming fields and leaves the others null, which the GPIOFactory lookups check for.
 * Streams stay open until close is called.
 */
package com.privolor.rztcamera.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//使用相应IO接口
public class GPIO {
    public FileOutputStream outPutStream;
    public FileInputStream inputStream;
    /**
     * Both streams are opened whatever the type; it only picks the order in which openFile opens
     * them.
     */
    private  int type;//输入输出类型，0：out,1:in
    private  int port;//GPIO埠

    private String  deviceFileDir;//设备文件夹地址
    private String  deviceFileName;//设备文件名

    /**
     * Full path used by the first constructor; it stays null for objects built by the second.
     */
    private String fileName;//文件名

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private boolean flag;
    public GPIO(int type, int port, String fileName) {
        this.type = type;
        this.fileName = fileName;
        this.port = port;
        // The result of openFile is ignored, so a failed open leaves stream fields null instead of
        // throwing.
        openFile();
    }

    /**
     * Returns true only when both streams opened, because the flag is set after the second open in
     * each branch.
     */
    public  boolean openFile(){
        boolean flag = false;
        File file = new File(fileName);
        // The file is created first because FileInputStream throws FileNotFoundException for a
        // missing file; a failed create is only printed, and the open below then fails.
        if(!file.exists()){
            flag = false;
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // A nonzero type opens output then input; type 0 opens input then output.
            if(type != 0){
                // FileOutputStream without append cuts an existing regular file to zero length on
                // open.
                outPutStream = new FileOutputStream(file);
                inputStream = new FileInputStream(file);
                if(inputStream != null){
                    flag = true;
                }
            }else{//输出
                inputStream = new FileInputStream(file);
                outPutStream = new FileOutputStream(file);
                if(outPutStream != null){
                    flag = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            flag = false;
        }

        return  flag;
    }

    /**
     * Example: dir "/data/x" and name "gpio5" give the file "/data/x/gpio5.txt"; port and flag are
     * only stored.
     */
    public GPIO(String deviceFileDir, String filename, int port, boolean flag) {
        this.deviceFileDir = deviceFileDir;
        this.port = port;
        this.flag = flag;

        File file = new File(deviceFileDir);
        if (! file.exists()){
           // mkdir makes only the last path level, so a missing parent leaves the directory absent
           // and the open below fails.
           file.mkdir();
        }
        File deviceFile = new File(deviceFileDir + "/" + filename + ".txt");
        if (! deviceFile.exists()){
            try {
            deviceFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The bare name, without ".txt", is what GPIOFactory compares.
        this.deviceFileName = filename;
        try {
            inputStream = new FileInputStream(deviceFile);
            outPutStream = new FileOutputStream(deviceFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDeviceFileName() {
        return deviceFileName;
    }

    public void setDeviceFileName(String deviceFileName) {
        this.deviceFileName = deviceFileName;
    }

    public String getDeviceFileDir() {
        return deviceFileDir;
    }

    public void setDeviceFileDir(String deviceFileDir) {
        this.deviceFileDir = deviceFileDir;
    }

    /**
     * Closes output before input; an IOException from the first close skips the second, and a null
     * field throws NullPointerException.
     */
    public void close(){
        try {
            outPutStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public FileOutputStream getOutPutStream() {
        return outPutStream;
    }

    public void setOutPutStream(FileOutputStream outPutStream) {
        this.outPutStream = outPutStream;
    }

    public FileInputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(FileInputStream inputStream) {
        this.inputStream = inputStream;
    }
}
