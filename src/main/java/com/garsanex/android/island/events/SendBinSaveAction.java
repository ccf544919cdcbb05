/*
 * Uploads the save file named after the current user id. Its bytes are read whole, Base64-encoded,
 * hashed with MD5 and posted together with a metadata string of profile stats. Any failure along
 * the way is printed and swallowed, so handle returns true whenever a user id exists.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.Md5Util;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.Base64Util;

import org.cocos2d.h.c;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;

public class SendBinSaveAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "sendBinSave";
    }

    /**
     * Loops because a single read may return fewer bytes than asked, and stops at end of stream.
     * It throws if the file held fewer bytes than fileSize: for example, a 10-byte buffer with
     * only 8 bytes read ends with nOffSet at 8 and an IOException.
     */
    private byte[] readFile(String fileName, long fileSize) throws IOException {
        InputStream is = c.a.openFileInput(fileName);
        byte[] data = new byte[(int) fileSize];

        int nOffSet = 0;
        while (nOffSet < data.length) {
            int nBytesRead = is.read(data, nOffSet, data.length - nOffSet);
            if (nBytesRead < 0) {
                break;
            }

            nOffSet += nBytesRead;
        }

        if (nOffSet < data.length) {
            throw new IOException("Could not completely read file " + fileName);
        }

        is.close();
        return data;
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        String userId = ServiceLocator.getGameController().getUserId();
        if(userId == null){
            return false;
        }

        File file = new File(c.a.getFilesDir(), userId);
        long fileSize = file.length();

        try {
            byte[] data;

            data = readFile(userId, fileSize);
            String base64Data = Base64Util.encode(data);

            // The MD5 is taken over the Base64 text, not the raw bytes, and before URL encoding.
            String md5 = Md5Util.md5(base64Data);

            StringBuilder sb = new StringBuilder(200);
            String version = "userBinInfoSave";

            // Body shape:
            // userBinInfoSave&base64=...&md5=...&meta=exp:E,level:L,money1:M1,money2:M2,build:B.
            // ",playerName:N" is appended only for a logged-in player with a name, and the meta
            // values are not URL-encoded.
            sb.append(version).
                    append("&base64=").append(URLEncoder.encode(base64Data)).
                    append("&md5=").append(md5);

            sb.append("&meta=");
            sb.append("exp:").append(ServiceLocator.getUserProfile().getExp());
            sb.append(",level:").append(ServiceLocator.getUserProfile().getLevel());
            sb.append(",money1:").append(ServiceLocator.getUserProfile().getMoney1());
            sb.append(",money2:").append(ServiceLocator.getUserProfile().getMoney2());
            sb.append(",build:").append(CommonUtils.getVersionCode(c.h().b()));

            if (ServiceLocator.getSocialService().isLoggedIn()) {
                String name = ServiceLocator.getSocialService().getPlayerName();
                if (name != null) {
                    sb.append(",playerName:").append(name);
                }
            }

            String method = "https://save.example/ep.php";
            RequestManager.getInstance().requestPost(method, sb.toString(), 15 * 1000, 1, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
