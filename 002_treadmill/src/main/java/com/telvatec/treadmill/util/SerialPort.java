package com.telvatec.treadmill.util;

import android.util.Log;

import com.telvatec.treadmill.bean.GlobleConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Singleton over /dev/ttyS1 at 9600 baud. Every outgoing frame starts with 0xFB and ends with
 * 0xFC, and the byte before 0xFC is the checksum.
 */
public class SerialPort {

    public static final int UART_KEY_PLAY_PAUSE = 1;
    public static final int UART_KEY_RETURN = 2;
    public static final int UART_KEY_UP = 3;
    public static final int UART_KEY_DOWN = 4;
    public static final int UART_KEY_RIGHT = 5;
    public static final int UART_KEY_LEFT = 6;
    public static final int UART_KEY_VOLUME_ADD = 7;
    public static final int UART_KEY_VOLUME_SUB = 8;
    public static final int UART_KEY_MUTE = 9;
    public static final int UART_KEY_NEXT = 10;
    public static final int UART_KEY_PRE = 11;
    public static final int UART_KEY_HOME = 12;

    public static final int UART_KEY_INCLINE_ADD = 13;
    public static final int UART_KEY_INCLINE_SUB = 14;
    public static final int UART_KEY_SPEED_ADD = 15;
    public static final int UART_KEY_SPEED_SUB = 16;

    public static final int UART_KEY_INCLINE_0 =17;
    public static final int UART_KEY_INCLINE_1 =18;
    public static final int UART_KEY_INCLINE_2 =19;
    public static final int UART_KEY_INCLINE_3 =20;
    public static final int UART_KEY_INCLINE_4 =21;
    public static final int UART_KEY_INCLINE_5 =22;
    public static final int UART_KEY_INCLINE_6 =23;
    public static final int UART_KEY_INCLINE_7 =24;
    public static final int UART_KEY_INCLINE_8 =25;
    public static final int UART_KEY_INCLINE_9 =26;
    public static final int UART_KEY_INCLINE_10 =27;
    public static final int UART_KEY_INCLINE_11 =28;
    public static final int UART_KEY_INCLINE_12 =29;
    public static final int UART_KEY_INCLINE_13 =30;
    public static final int UART_KEY_INCLINE_14 =31;
    public static final int UART_KEY_INCLINE_15 =32;
    public static final int UART_KEY_INCLINE_16 =33;
    public static final int UART_KEY_INCLINE_17 =34;
    public static final int UART_KEY_INCLINE_18 =35;
    public static final int UART_KEY_INCLINE_19 =36;
    public static final int UART_KEY_INCLINE_20 =37;
    public static final int UART_KEY_INCLINE_21 =38;
    public static final int UART_KEY_INCLINE_22 =39;

    public static final int UART_KEY_SPEED_0 =43;
    public static final int UART_KEY_SPEED_1 =44;
    public static final int UART_KEY_SPEED_2 =45;
    public static final int UART_KEY_SPEED_3 =46;
    public static final int UART_KEY_SPEED_4 =47;
    public static final int UART_KEY_SPEED_5 =48;
    public static final int UART_KEY_SPEED_6 =49;
    public static final int UART_KEY_SPEED_7 =50;
    public static final int UART_KEY_SPEED_8 =51;
    public static final int UART_KEY_SPEED_9 =52;
    public static final int UART_KEY_SPEED_10 =53;
    public static final int UART_KEY_SPEED_11 =54;
    public static final int UART_KEY_SPEED_12 =55;
    public static final int UART_KEY_SPEED_13 =56;
    public static final int UART_KEY_SPEED_14 =57;
    public static final int UART_KEY_SPEED_15 =58;
    public static final int UART_KEY_SPEED_16 =59;
    public static final int UART_KEY_SPEED_17 =60;
    public static final int UART_KEY_SPEED_18 =61;
    public static final int UART_KEY_SPEED_19 =62;
    public static final int UART_KEY_SPEED_20 =63;
    public static final int UART_KEY_SPEED_21 =64;
    public static final int UART_KEY_SPEED_22 =65;
    public static final int UART_KEY_SPEED_23 =66;
    public static final int UART_KEY_SPEED_24 =67;
    public static final int UART_KEY_SPEED_25 =68;

    public static final int UART_KEY_PROGRAM = 69;
    public static final int UART_KEY_MODE = 70;

    public static final int UART_KEY_START = 71;

    public static final int UART_KEY_STOP = 72;

    public static final int UART_KEY_STOP2 =106;

    public static final int UART_KEY_COOLDOWN =110;

    public static final int UART_KEY_HOTSUP = 109;

    public static final int UART_KEY_POWER = 107;

    public static final int UART_KEY_ENTER = 108;

    public static final int UART_KEY_UNLOCK = 111;

    public static final int UART_KEY_OIL = 105;

    public static final int UART_KEY_RUN_F = 117;

    public static final int UART_KEY_RUN_B = 119;

    public static final int UART_KEY_SCREEN = 116;

    public static final int UART_KEY_SHUTDOWN = 118;



    /* uart cmd define */

    public static final short PANEL_TO_TREADMILL_STOP = 0;
    public static final short PANEL_TO_TREADMILL_ERROR = 1;
    public static final short PANEL_TO_TREADMILL_DECREASE_STOP = 10; //降速停机模式
    public static final short PANEL_TO_TREADMILL_RUN = 7;
    public static final short PANEL_TO_TREADMILL_START_COUNT_DOWN = (short)0xa2;

    private static final String TAG = "SerialPort";
    private static SerialPort Instance=null;
    private FileInputStream mFileInputStream=null;
    private FileOutputStream  mFileOutputStream=null;
    private android_serialport_api.SerialPort mSerialPort=null;

    /**
     * If opening fails, all three fields stay null. isAvailable() then returns false, reads return
     * 0 and sends are silently dropped.
     */
    public SerialPort(){
        try {
            mSerialPort = new android_serialport_api.SerialPort(new File("/dev/ttyS1"),9600,0);
            mFileInputStream = (FileInputStream) mSerialPort.getInputStream();
            mFileOutputStream = (FileOutputStream) mSerialPort.getOutputStream();
        } catch (SecurityException | IOException e) {
            Log.e(TAG, "open serial fail");
            mSerialPort = null;
            mFileInputStream = null;
            mFileOutputStream = null;
        }
    }

    /**
     * Creates the port on first use. After close() clears Instance, the next call opens a fresh
     * port.
     */
    public static SerialPort getInstance(){
        if(Instance==null){
            Instance = new SerialPort();
        }
        return Instance;
    }


    /**
     * 从串口读取一个字节，串口不可用时返回0
     */
    public int ReadOneByteFromSerial(){
        int dat =0;
        try {
            if(mFileInputStream  !=null){
                // This blocks until a byte arrives. An end-of-stream -1 is masked to 255, and a
                // failed read returns 0, so neither value marks an error for the caller.
                dat = (0xff & mFileInputStream.read());
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return dat;
    }

    public void SendCommand(byte[] send_buf){
        try {
            if(mFileOutputStream==null) return;
            // The hex dump is built only when serial logging is enabled, so normal sends skip the
            // formatting cost.
            if(GlobleConfig.ShowSerialLog){
                StringBuilder builder = new StringBuilder();
                for(int i=0;i<send_buf.length;i++) {
                    builder.append( String.format("%02x ", send_buf[i]));
                }
                Log.i(TAG,builder.toString());
            }
            mFileOutputStream.write(send_buf);
        } catch (Exception e) {
            Log.e(TAG, "send command fail", e);
        }
    }

    /**
     * Adds bytes i..j inclusive in byte arithmetic, so the sum wraps modulo 256, e.g. 0x07 + 0x01
     * + 0x10 = 0x18.
     */
    private byte CheckSum(byte[] g_UART_Buf,int i,int j){
        byte iSum=0;
        for(int k=i;k<=j;k++){
            iSum += g_UART_Buf[k];
        }
        return iSum;
    }

    /**
     * 向跑步机控制板发送命令，运行/降速停机时参数超过255则把高位移到子命令中
     * @param cmd
     * @param sub_cmd
     * @param param
     */
    public void SendCommandToTreadmill(short cmd,short sub_cmd,short param){
        // Only RUN and DECREASE_STOP split large params. Bit 7 of sub_cmd flags that 0x80 was
        // subtracted, e.g. 300 is sent as 0xAC with the flag set, and 0xAC + 0x80 = 300. The split
        // covers values up to 383; above that the low byte wraps.
        if((cmd==SerialPort.PANEL_TO_TREADMILL_RUN)||(cmd==SerialPort.PANEL_TO_TREADMILL_DECREASE_STOP)){
            if (param>255){
                sub_cmd |= 0x80;
                param = (byte)(param - 0x80);
            }
        }
        // Frame layout is 0xFB, cmd, sub_cmd, param, checksum, 0xFC. The checksum covers bytes
        // 1..3.
        byte[] send_buf = new byte[]{(byte)0xFB,(byte)cmd,(byte)sub_cmd,(byte)param,0x00,(byte)0xFC};
        send_buf[4] = CheckSum(send_buf,1,3);
        SendCommand(send_buf);
    }

    /**
     * Speed above 255 uses the same 0x80 split, with the flag in bit 7 of incline, so incline must
     * stay below 0x80. Time, distance and calories are sent big-endian in 16 bits, so only their
     * low 16 bits survive.
     */
    public void SendRunningParamter(short totalSeconds,int distanceInteger,int CaloriesInteger,short speed ,short incline ){
        if (speed >255){
            incline |= 0x80;
            speed = (byte)(speed- 0x80);
        }
        byte[] send_buf = new byte[]{(byte)0xFB,(byte)0xA0,(byte)(totalSeconds>>8),(byte)totalSeconds,(byte)(distanceInteger>>8),
                (byte)distanceInteger,(byte)(CaloriesInteger>>8),(byte)CaloriesInteger,(byte)speed,(byte) incline, 0x00, (byte)0xFC};
        // The checksum covers bytes 1..9, from the 0xA0 type through incline.
        send_buf[10] = CheckSum(send_buf,1,9);
        SendCommand(send_buf);
    }

    /**
     * key must hold at least 12 entries, or the array index fails. Each entry is truncated to one
     * byte. This is a 17-byte frame of type 0xA4 with the checksum over bytes 1..14.
     */
    public void SendFunctionKey(int cmd,int[] key ){
        byte[] send_buf = new byte[]{(byte)0xFB,(byte)0xA4,(byte)cmd,(byte)key[0],(byte)key[1],
                (byte)key[2],(byte)key[3],(byte)key[4],(byte)key[5],(byte)key[6],(byte)key[7],(byte)key[8]
                ,(byte)key[9],(byte)key[10],(byte)key[11],0x00,(byte)0xFC};
        send_buf[15] = CheckSum(send_buf,1,14);
        SendCommand(send_buf);
    }

    /**
     * Same layout as SendFunctionKey, but with frame type 0xA6.
     */
    public void SendOtherCommand(int cmd,int[] key ){
        byte[] send_buf = new byte[]{(byte)0xFB,(byte)0xA6,(byte)cmd,(byte)key[0],(byte)key[1],
                (byte)key[2],(byte)key[3],(byte)key[4],(byte)key[5],(byte)key[6],(byte)key[7],(byte)key[8]
                ,(byte)key[9],(byte)key[10],(byte)key[11],0x00,(byte)0xFC};
        send_buf[15] = CheckSum(send_buf,1,14);
        SendCommand(send_buf);
    }

    /**
     * Clearing Instance lets getInstance() reopen the port. An IOException partway through leaves
     * the remaining fields and Instance as they were.
     */
    public void close(){
        try {
            if(mSerialPort!=null){
                mSerialPort.close();
                mSerialPort = null;
            }

            if(mFileInputStream!=null){
                mFileInputStream.close();
                mFileInputStream=null;
            }

            if(mFileOutputStream!=null){
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
            Instance = null;
        }catch (IOException ex){
        }
    }

    public boolean isAvailable() {
        return mFileInputStream!=null && mFileOutputStream!=null;
    }
}
