package com.privolor.rztcamera.device;

import android.util.Log;

import java.util.ArrayList;

//添加到GPIO链表
public class GPIOFactory {
    /**
     * Process-wide cache of GPIO objects whose streams stay open. Nothing in this class closes
     * them.
     */
    public  static  ArrayList<GPIO> listGpio = new ArrayList<>();
    private static GPIO gpio;

    /**
     * Returns the cached GPIO whose directory and name equal deviceFileDir and filename; if
     * several match, the last one wins. Otherwise it creates one under deviceFileDir
     * and caches it. port and flag only affect a newly created entry.
     */
    public static GPIO getGpio(String deviceFileDir,String filename, int port, boolean flag) {
        if(listGpio.size()>0){
            gpio = null;
            for (int i = 0; i < listGpio.size(); i++){
                Log.i("debug", "gpio" + port + "DeviceFileName" +  listGpio.get(i).getDeviceFileName() + "--" + filename);
                if (listGpio.get(i).getDeviceFileName() != null && listGpio.get(i).getDeviceFileName().equals(filename)
                        && deviceFileDir.equals(listGpio.get(i).getDeviceFileDir())){
                    gpio = listGpio.get(i);
                }
            }
            if (gpio == null){//不存在该文件则重新创建，添加到list里面
                gpio = new GPIO(deviceFileDir,filename,port, flag);
                addGpio(gpio);
            }
        }else{//如果不存在文件，需要新建
            Log.i("debug", "gpio" + port );
            gpio = new GPIO(deviceFileDir,filename,port,flag);
            addGpio(gpio);
        }
        return gpio;
    }

    /**
     * Same lookup, keyed by the full fileName path. type and port are used only when a new GPIO is
     * created, so a cached entry keeps its first type.
     */
    public static GPIO getGpio(String fileName,int port, int type) {
        if(listGpio.size()>0){
            gpio = null;
            for (int i = 0; i < listGpio.size(); i++){
                Log.i("debug", "gpio" + type + "FileName" +  listGpio.get(i).getFileName() + "--" + fileName);
                if (listGpio.get(i).getFileName() != null && listGpio.get(i).getFileName().equals(fileName)){
                    gpio = listGpio.get(i);
                }
            }
            if (gpio == null){//不存在该文件则重新创建，添加到list里面
                gpio = new GPIO(type, port, fileName);
                addGpio(gpio);
            }
        }else{//如果不存在文件，需要新建
            Log.i("debug", "gpio" + type );
            gpio = new GPIO(type,port,fileName);
            addGpio(gpio);
        }
        return gpio;
    }

    /**
     * Appends without a duplicate check, so callers look up first.
     */
    public static  void addGpio(GPIO gpio){
        listGpio.add(gpio);
    }

    public void deleteGpio( String deviceFileDir,String filename){
        if(listGpio.size()>0) {
            for (int i = 0; i < listGpio.size(); i++) {
                if (listGpio.get(i).getDeviceFileName() != null && listGpio.get(i).getDeviceFileName().equals(filename)
                        && deviceFileDir.equals(listGpio.get(i).getDeviceFileDir())) {
                    listGpio.remove(i);
                }
            }
        }
    }

    public static  int  getListSize(){
        return listGpio.size();
    }

}
