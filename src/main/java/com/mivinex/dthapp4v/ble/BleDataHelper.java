/*
 * Builds outgoing command frames and checks and parses incoming command and data frames for a BLE
 * file transfer, joining the data packages back into one file. Data frames go through parseData
 * into the shared mFileBean, where the first package sets how many packages to expect. A send-done
 * or resend-done command, or a handler timeout, then runs checkReceivedPackages. That check either
 * reports completion to BleManager or asks it to resend the missing ids and arms another timeout.
 * getFileData joins the packages and resets the state. reset must run before the first parseData,
 * because mFileBean starts null.
 */
package com.mivinex.dthapp4v.ble;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class BleDataHelper {

    /**
     * Created with the singleton, so its callbacks run on the looper of the thread that first
     * calls getInstance; message 0 is the 5 s send-done timeout and message 1 the 3 s resend
     * timeout, and both run checkReceivedPackages.
     */
    private BleDataHelper.BleHandler mHandler = new BleDataHelper.BleHandler();
    /**
     * The file being received; it is null until reset is called, and getFileData replaces it
     * through reset.
     */
    FileBean mFileBean;
    private static BleDataHelper mInstance = null;
    private static int mReadCount = 0;

    /**
     * Masks each byte to 0..255 and pads it to two uppercase hex digits, so {0x0A, (byte)0xFF}
     * gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                strBuf.append(0);
            }
            strBuf.append(hex.toUpperCase());
        }
        return strBuf.toString();
    }

    /**
     * Called when the device reports send or resend done, so that a pending timeout does not run a
     * second check of the same state.
     */
    private void cancelTimeouts(){
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
    }

    /**
     * Replaces any pending resend timeout, so the check runs 3 s after the most recent resend
     * request.
     */
    private void postResendTimeout(){
        Log.i("BleDataHelper", "postResendPackageDoneTimeout: ");
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessageDelayed(1, 3000L);
    }

    private void postSendFileTimeout(){
        Log.i("BleDataHelper", "postSendFileDoneTimeout: ");
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 5000L);
    }

    /**
     * Lazily creates the single instance under a class lock; every caller shares one mFileBean and
     * one handler.
     */
    public static BleDataHelper getInstance() {
        if (mInstance == null){
            synchronized(BleDataHelper.class){
                if (mInstance == null){
                    mInstance  = new BleDataHelper();
                }
            }
        }
        return mInstance;
    }

    public byte[] buildPrepareCmd(){
        return new byte[]{};

    }

    /**
     * The payload is 0x31 followed by the low 8 bits of cmdID, so buildCmd(0x37) gives the 9-byte
     * frame BB 32 01 00 02 31 37 plus two CRC bytes.
     */
    public byte[] buildCmd(int cmdID){
        byte caID = (byte)cmdID;
        return buildFrame(new byte[]{0x31, caID});
    }

    public byte[] buildEndCmd(){
        return buildFrame(new byte[]{0x39});
    }

    /**
     * Frame layout is BB 32 01 00, then a length byte, the payload, and the CRC16 high byte then
     * low byte. The length byte is the payload size cast to byte, so a payload over 255 bytes
     * wraps. buildEndCmd therefore yields 8 bytes: BB 32 01 00 01 39 crc_hi crc_lo.
     */
    public byte[] buildFrame(byte[] data){
        byte length = (byte)data.length;
        byte[] frame = new byte[5 + data.length + 2];
        frame[0] = (byte)0xBB;
        frame[1] = 0x32;
        frame[2] = 0x01;
        frame[3] = 0x00;
        frame[4] = length;
        for (int i = 0; i < data.length; i++){
            frame[5 + i] = data[i];
        }

        // The CRC covers the header and payload only, which is the same span parseCmd checks:
        // everything except the last two bytes.
        int crc16 = Crc16.crc16(copyRange(frame, 0, 5 + data.length));
        frame[5 + data.length] =(byte)( crc16 >> 8 );
        frame[5 + data.length + 1] = (byte)(crc16 & 0xff);

        return frame;
    }

    public byte[]buildCancelCmd(){
        return new byte[]{};
    }

    /**
     * System.arraycopy throws IndexOutOfBoundsException if begin plus length runs past the source,
     * and new byte[length] throws if length is negative.
     */
    public static byte[] copyRange(byte[] from, int begin, int length) {
        byte[] to = new byte[length];
        System.arraycopy(from, begin, to, 0, length);
        return to;
    }

    /**
     * Checks in order the 0xBB start byte, a minimum of 8 bytes, and a CRC matching the last two
     * bytes. Only head byte 0x33 frames are acted on, switched on the id in byte 5. An empty array
     * throws at data[0], because the start-byte check comes before the length check.
     */
    public void parseCmd(byte[] data) {

        if (data[0] != (byte)0xBB){
            Log.i("BleDataHelper", "parseCmd: not cmd");
            return;
        }

        if (data.length < 8){
            //cmd 最短的也是8个字节
            Log.i("BleDataHelper", "parseCmd: length error");
            return;
        }

        byte[] crc_data = copyRange(data, 0, data.length - 2);
        int crc16 = Crc16.crc16(crc_data);

        if ((byte)(crc16 >> 8) != data[data.length - 2] || (byte)(crc16 & 0xff) != data[data.length - 1]){
             Log.i("BleDataHelper", "parseCmd: crc error");
            return;
        }
        byte cmd_head = data[1];
        byte data_seg_num = data[2];
        byte data_seg_id = data[3];
        byte len_type = data[4];

        if (cmd_head == 0x33){
            byte cmd_id = data[5];

            if (cmd_id == 0x37){
                // len_type 2 means a one-byte count and 3 a two-byte big-endian count, so
                // data[6]=0x01, data[7]=0x2C gives 300. Any other len_type sends 999999.
                int fileCount = 999999;
                if (len_type == 0x02){
                    fileCount = data[6] & 0xff;
                }else if (len_type == 0x03){
                    fileCount = (data[6] & 0xff) << 8 | (data[7] & 0xff);
                }
                BleStatusHelper.sendFileCount(fileCount);
                Log.i("BleDataHelper", "parseCmd: file count = " + fileCount);
            }else if (cmd_id == 0x31){
                Log.i("BleDataHelper", "parseCmd: ble file send done");
                cancelTimeouts();
                checkReceivedPackages();
            }else if (cmd_id == 0x32){
                Log.i("BleDataHelper", "parseCmd: ble package resend done");
                cancelTimeouts();
                checkReceivedPackages();
            }else if (cmd_id == 0x38){
                Log.i("BleDataHelper", "parseCmd: clear file done");
                BleStatusHelper.sendStatusBroadcast(7);
            }
        }
    }

    /**
     * Accepts only 134-byte frames that start with 0xAA. Byte 1 is the total package count, byte 2
     * the package id and byte 3 the valid length. Bytes 4 to 131 hold the payload, and bytes 132
     * and 133 are the CRC over the first 132 bytes.
     */
    public void parseData(byte[] data){
        if (data[0] != (byte)0xaa){
            Log.i("BleDataHelper", "parseData: not data");
            return;
        }

        if (data.length != 134){
            Log.i("BleDataHelper", "parseData: length error");
            return;
        }

        int fileSegNum = data[1] & 0xff;
        int fileSegID = data[2] & 0xff;
        int validDataLen = data[3] & 0xff;
        Log.i("BleDataHelper", "parseData: data len = " + validDataLen);
        int crc16 = Crc16.crc16(copyRange(data, 0, 132));

        if ((byte)(crc16 >> 8) != data[132] || (byte)(crc16 & 0xff) != data[133]){
            Log.i("BleDataHelper", "parseData: crc16 = " + Integer.toHexString(crc16));
            int byte_1 = data[132] & 0xff;
            int byte_2 = data[133] & 0xff;
            Log.i("BleDataHelper", "parseData: ble 132 = 0x" + Integer.toHexString(byte_1));
            Log.i("BleDataHelper", "parseData: ble 133 = 0x" + Integer.toHexString(byte_2));
            Log.i("BleDataHelper", "parseData: crc error");
            return;
        }

        Log.i("BleDataHelper", "parseData: crc ok");
        Log.i("BleDataHelper", "parseData: segID = " + fileSegID);

        // The payload area is bytes 4 to 131, so at most 128 bytes can be valid.
        if (validDataLen > 132 - 4){
            Log.i("BleDataHelper", "parseData: data len error");
            return;
        }


        // Each package of the first transfer rearms the send-done timeout, so a long transfer is
        // not cut short; packages sent again after it fired leave it alone.
        if (mFileBean.totalCount == -1 || mHandler.hasMessages(0)){
            postSendFileTimeout();
        }
        // Only the first package after reset sizes the list, from its count byte (0..255); the
        // count byte in later packages is ignored. A first count of 0 leaves no slots, so every
        // later id is rejected below.
        if (mFileBean.totalCount == -1){
            mFileBean.totalCount = fileSegNum;
            Log.i("BleDataHelper", "parseData: receive first package, total package count = " + mFileBean.totalCount);
            for (int i = 0; i < mFileBean.totalCount; i++){
                PackageBean pb = new PackageBean();
                pb.received = false;
                mFileBean.packages.add(i, pb);
            }
        }

        if (fileSegID >= mFileBean.packages.size()){
            Log.i("BleDataHelper", "parseData: segID error, ID = " + fileSegID);
            return;
        }

        // A repeated id is not counted twice, so nowReceiveCount reaches totalCount only when
        // every slot holds data.
        if (mFileBean.packages.get(fileSegID).received == false){
            mFileBean.packages.get(fileSegID).received = true;
            // Only validDataLen bytes are kept, so a shorter last package adds only its real
            // length to the file.
            mFileBean.packages.get(fileSegID).data = copyRange(data, 4, validDataLen);
            mFileBean.nowReceiveCount++;
            Log.i("BleDataHelper", "parseData: mFileBean.nowReceiveCount = " + mFileBean.nowReceiveCount);
        }else{
            Log.i("BleDataHelper", "parseData: already receive this package,ID = " + fileSegID);
        }

    }

    /**
     * Drops the package data and installs a fresh FileBean with totalCount -1, so the next
     * parseData treats its package as the first of a new file.
     */
    public void reset(){
        if (mFileBean != null){
            if (mFileBean.packages != null){
                int length = mFileBean.packages.size();
                for(int i = 0; i< length; i++){
                    mFileBean.packages.get(i).data = null;
                }
            }
            mFileBean.packages = null;
            mFileBean = null;
        }

        mFileBean = new FileBean();
    }

   /**
    * Sums the lengths of the first totalCount packages, then copies them in id order; 128, 128 and
    * 40 bytes give a 296-byte file. Every slot must have been received, because an empty slot has
    * null data and throws. With no package yet, totalCount is -1 and the result is an empty array.
    */
   public byte[] getFileData(){
        byte[] fileData = null;

        if (mFileBean != null && mFileBean.packages != null){
            int fileLen = 0;
            for(int i = 0; i < mFileBean.totalCount; i++){
                fileLen += mFileBean.packages.get(i).data.length;
            }
            Log.i("BleDataHelper", "getFileData: file_size = " + fileLen);

            fileData = new byte[fileLen];
            int nowCopyLen = 0;
            for (int i = 0; i < mFileBean.totalCount; i++){
                System.arraycopy(mFileBean.packages.get(i).data, 0, fileData, nowCopyLen, mFileBean.packages.get(i).data.length);
                nowCopyLen += mFileBean.packages.get(i).data.length;
            }
            Log.i("BleDataHelper", "getFileData: now_copy_length = " + nowCopyLen);
            reset();
        }

        return fileData;
    }

    /**
     * On a full count it broadcasts status 5 and notifies BleManager. Otherwise it broadcasts
     * status 6, sends the missing ids in ascending order and arms the 3 s timeout, so the check
     * repeats until everything arrives. With 5 packages and 0, 1 and 3 received, it asks for {2,
     * 4}. Ids are cast to byte, so id 255 goes out as 0xFF.
     */
    private void checkReceivedPackages(){
        if (mFileBean != null){
            if (mFileBean.nowReceiveCount == mFileBean.totalCount){
                Log.i("BleDataHelper", "all package received");
                BleStatusHelper.sendStatusBroadcast(5);
                BleManager.getInstance().onAllPackagesReceived();
            }else{
                Log.i("BleDataHelper", "lost some package");
                BleStatusHelper.sendStatusBroadcast(6);
                int lostCount = 0;
                for (int i = 0; i < mFileBean.totalCount; i++){
                    if (mFileBean.packages.get(i).received == false){
                        Log.i("BleDataHelper", "lost package " + i);
                        lostCount++;
                    }
                }
                // The first pass counts the missing ids so that this array is sized exactly before
                // the second pass fills it.
                byte[] resend_ids = new byte[lostCount];
                int j = 0;
                for (int i = 0; i < mFileBean.totalCount; i++){
                    if (mFileBean.packages.get(i).received == false){
                        resend_ids[j] = (byte)i;
                        j++;
                    }
                }
                BleManager.getInstance().requestResend(resend_ids);
                postResendTimeout();
            }
        }
    }

    class PackageBean{
        private boolean received = false;
        private byte[] data;
    }

    /**
     * totalCount -1 marks that no package of the current file has arrived yet.
     */
    class FileBean{
        private int totalCount = -1;
        private int nowReceiveCount = 0;
        private ArrayList<PackageBean> packages = new ArrayList<>();
    }

    /**
     * Both known message codes run the same check; any other code is ignored.
     */
    private class BleHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                // send file done timeout
                case 0:
                    checkReceivedPackages();
                    break;
                // resend package done timeout
                case 1:
                    checkReceivedPackages();
                    break;
            }

            super.handleMessage(msg);
        }
    }

}
