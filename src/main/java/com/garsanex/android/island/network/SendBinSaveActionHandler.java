/*
 * Handles "sendBinSave" by uploading the raw bytes of the save file the game service last loaded.
 * processAction finds that file in the app's files directory and reads it fully with getBytes. It
 * then Base64-encodes the bytes without line breaks, hashes the encoded text with MD5 and posts a
 * form-style body holding the data, the hash and a meta string of profile values. A null file name
 * returns false; any failure while reading or sending is printed and the action still returns
 * true.
 */
package com.garsanex.android.island.network;

import android.util.Base64;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.Checksum;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class SendBinSaveActionHandler implements NetworkActionManager.NetworkActionHandler {
    /**
     * Loops because a single read may return fewer bytes than requested, adding each chunk at the
     * current offset. If the stream ends before fileSize bytes have arrived, it throws
     * IOException.
     */
    private byte[] getBytes(String fileName, long fileSize) throws IOException {
        InputStream is = CCDirector.theApp.openFileInput(fileName);

        int len = (int) fileSize;
        byte[] bytes = new byte[len];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + fileName);
        }

        is.close();
        return bytes;
    }

    @Override
    public boolean processAction(HashMap<String, Object> action) {
        String fileName = ServiceLocator.getGameService().getLoadedFileName();
        if (fileName == null)
            return false;

        // The size comes from File.length() and the bytes from openFileInput on the same name, so
        // both refer to the same file in the app's files directory.
        File loadFile = new File(CCDirector.theApp.getFilesDir(), fileName);
        long fileSize = loadFile.length();

        try {
            byte[] buffer = getBytes(fileName, fileSize);
            // The MD5 is computed over the Base64 text before it is URL-encoded, not over the raw
            // file bytes.
            String base64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
            String md5Hash = Checksum.calcMD5Hash(base64);

            StringBuilder sb = new StringBuilder(200);
            sb.append("userBinInfoSave");
            sb.append("&base64=");
            sb.append(URLEncoder.encode(base64));
            sb.append("&md5=");
            sb.append(md5Hash);
            // meta is a comma-separated list of key:value pairs: exp, level, money1, money2 and
            // build, plus playerName only for a registered player with a non-null name. Only the
            // player name is URL-encoded. For example, level 5 with exp 120 begins
            // "exp:120,level:5,".
            sb.append("&meta=");
            sb.append("exp:");
            sb.append(ServiceLocator.getProfileState().getExp());
            sb.append(",level:");
            sb.append(ServiceLocator.getProfileState().getLevel());
            sb.append(",money1:");
            sb.append(ServiceLocator.getProfileState().getMoney1());
            sb.append(",money2:");
            sb.append(ServiceLocator.getProfileState().getMoney2());
            sb.append(",build:");
            sb.append(AndroidHelpers.getBuildVersion(CCDirector.sharedDirector().getActivity()));
            if (ServiceLocator.getSocial().isPlayerRegistered()) {
                String playerName = ServiceLocator.getSocial().myPlayerName();
                if (playerName != null) {
                    sb.append(",playerName:");
                    sb.append(URLEncoder.encode(playerName));
                }
            }

            // Sent with a 15000 timeout value, a retry-style argument of 1 and no callback; any
            // exception from reading, encoding or sending ends in the catch below.
            RequestManager.instance().sendPostRequest("https://save.example/ep.php", sb.toString(), 15000, 1, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public String actionCanProcess() {
        return "sendBinSave";
    }
}
