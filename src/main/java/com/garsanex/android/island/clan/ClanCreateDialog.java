/*
 * Lets the player create a clan in a modal dialog: show() guards with a static flag and defers
 * construction, the constructor wires name and description checks, an avatar picker fed from the
 * configured list and a create button, and dismissal clears the flag. On create, createClan()
 * trims the name, checks funds, then name and description rules through validateText(), and sends
 * the request to the clan manager. The price is deducted and the clan id stored only when the
 * server response carries a clanId, after which the dialog closes and the player's clan view
 * opens.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ClanCreateDialog {

    /**
     * Static so it spans instances: set in show() and cleared only by the dismiss listener, it
     * keeps a second dialog from being built while one is open.
     */
    private static boolean isOpen = false;

    private Dialog dialog;
    private EditTextBackEvent nameEdit;
    private EditTextBackEvent descEdit;
    private ImageView avatarView;

    private String clanName = "";
    private String avatar = "";
    private String description = "";
    /**
     * Position of avatar in the configured avatar list; the arrows move it with wraparound and
     * avatar is always reassigned to the entry at this index.
     */
    private int avatarIndex = 0;

    private ClanCreateDialog() {
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.clan_create_view);

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        nameEdit = (EditTextBackEvent) dialog.findViewById(R.id.nameEdit);
        descEdit = (EditTextBackEvent) dialog.findViewById(R.id.descEdit);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checks the whole name on every edit with a 16-character limit and maps each
                // nonzero code from validateText to its localized error text.
                switch (validateText(nameEdit.getText().toString(), 16)) {
                    case 0:
                        break;
                    case 1:
                        nameEdit.setError(IslandGameController.getLocalizedStringById(R.string.too_long_text));
                        break;
                    case 2:
                        nameEdit.setError(IslandGameController.getLocalizedStringById(R.string.too_short_text));
                        break;
                    case 3:
                        nameEdit.setError(IslandGameController.getLocalizedStringById(R.string.too_much_tire));
                        break;
                    case 4:
                        nameEdit.setError(IslandGameController.getLocalizedStringById(R.string.too_much_spaces));
                        break;
                    case 5:
                        nameEdit.setError(IslandGameController.getLocalizedStringById(R.string.too_much_bottom));
                        break;
                    default:
                        nameEdit.setError(null);
                        break;
                }
            }
        });

        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only code 1, meaning more than 100 characters, sets an error here; the other
                // codes from validateText are not acted on for the description.
                switch (validateText(descEdit.getText().toString(), 100)) {
                    case 1:
                        descEdit.setError(IslandGameController.getLocalizedStringById(R.string.too_long_text));
                        break;
                }
            }
        });

        final ArrayList<String> avatars = (ArrayList<String>) ServiceLocator.getConfigManager().getValue("clan_avatars_list");
        // nextInt needs a positive bound, so the configured list must be non-empty; with 5 entries
        // this picks an index from 0 to 4.
        avatarIndex = new Random().nextInt(avatars.size());
        avatar = avatars.get(avatarIndex);
        avatarView = (ImageView) dialog.findViewById(R.id.icon);
        ImageView leftArrow = (ImageView) dialog.findViewById(R.id.arrow_left);
        ImageView rightArrow = (ImageView) dialog.findViewById(R.id.arrow_right);
        updateAvatar();

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarIndex--;
                // Wraps left past the first avatar: with 5 avatars, index 0 becomes -1 and is
                // reset to 4.
                if (avatarIndex < 0) {
                    avatarIndex = avatars.size() - 1;
                }
                avatar = avatars.get(avatarIndex);
                updateAvatar();
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarIndex++;
                // Wraps right past the last avatar: with 5 avatars, index 4 becomes 5 and is reset
                // to 0.
                if (avatarIndex > avatars.size() - 1) {
                    avatarIndex = 0;
                }
                avatar = avatars.get(avatarIndex);
                updateAvatar();
            }
        });

        // The configured price is converted here only for the button label; createClan reads it
        // again when the button is pressed.
        final int price = CommonUtils.toInt(ServiceLocator.getConfigManager().getValue("clan_create_price"));

        TextView button1Text = (TextView) dialog.findViewById(R.id.button1_text);
        // The localized template is formatted with the price as its only argument.
        button1Text.setText(String.format(IslandGameController.getLocalizedStringById(R.string.create_clan_for), price));

        Button createButton = (Button) dialog.findViewById(R.id.btn_first);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createClan();
            }
        });

        // Every way of closing, including the close button and the success path, passes through
        // here, which is what lets show() open the dialog again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isOpen = false;
                org.cocos2d.c.d.b().a(true);
                org.cocos2d.h.c.h().s();
            }
        });

        dialog.show();
    }

    /**
     * Sets the flag before the dialog exists and builds it inside a posted Runnable, so repeated
     * calls made before that Runnable runs still create only one dialog.
     */
    public static void show() {
        if (!isOpen) {
            isOpen = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ClanCreateDialog();
                }
            });
        }
    }

    private void createClan() {
        // Trims the name and writes it back into the field, so the validation below and the
        // request both use the trimmed text; writing it back also reruns the name watcher.
        clanName = nameEdit.getText().toString();
        clanName = clanName.trim();
        nameEdit.setText(clanName);
        description = descEdit.getText().toString();

        final int price = CommonUtils.toInt(ServiceLocator.getConfigManager().getValue("clan_create_price"));
        // Funds are checked first by testing the negated price, but nothing is deducted until the
        // server confirms the clan.
        if (!ServiceLocator.getMoneyManager().canApplyMoney(-price)) {
            WindowUtils.showNotEnoughMoney(0);
            return;
        }
        if (validateText(nameEdit.getText().toString(), 16) != 0) {
            showNameWarning();
            return;
        }
        // The description is checked only for length here, and an over-long description shows the
        // same warning as an invalid name.
        if (descEdit.getText().toString().length() > 100) {
            showNameWarning();
            return;
        }

        ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {
            @Override
            public void onSuccess(Object object) {
                // The result map's data entry carries the outcome; a clanId charges the price,
                // stores the id as a string, closes this dialog and opens the player's clan view.
                if (object instanceof HashMap) {
                    HashMap resultMap = (HashMap) object;
                    HashMap dataMap = (HashMap) resultMap.get("data");
                    if (dataMap.containsKey("clanId")) {
                        ServiceLocator.getMoneyManager().applyMoney(-price);
                        ServiceLocator.getClanManager().setClanId(String.valueOf(dataMap.get("clanId")));
                        dialog.dismiss();
                        ClanTabsDialog.showMyClan();
                    }
                    // Leadership is set only when the returned leaderId, compared as a string,
                    // equals this player's id.
                    if (dataMap.containsKey("leaderId") && String.valueOf(dataMap.get("leaderId")).equals(ServiceLocator.getProfileManager().getPlayerId())) {
                        ServiceLocator.getClanManager().setLeader(true);
                    }
                }
            }

            @Override
            public void onError() {

            }
        };
        ServiceLocator.getClanManager().createClan(clanName, avatar, description, callback);
    }

    // Returns 0 when valid, 1 too long, 2 too short, 3 double dash, 4 double space, 5 double underscore.
    private int validateText(String text, int limit) {
        // last starts as a character that none of the scans look for, so the first character never
        // forms a pair; each scan resets it before starting.
        char last = '0';

        // Length is checked before anything else, so a 20-character name with limit 16 returns 1
        // and "ab" returns 2, even if they also contain doubled separators.
        if (text.length() > limit) {
            return 1;
        }
        if (text.length() < 3) {
            return 2;
        }

        // The scans run in order dash, space, underscore, so "a__b--" returns 3 because the dash
        // scan runs first, and "a__b" returns 5.
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (last == '-' && current == '-') {
                return 3;
            }
            last = current;
        }

        last = '0';
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (last == ' ' && current == ' ') {
                return 4;
            }
            last = current;
        }

        last = '0';
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (last == '_' && current == '_') {
                return 5;
            }
            last = current;
        }

        return 0;
    }

    private void showNameWarning() {
        // Shows the localized clan check text under a warning title with an OK label; it serves
        // both name and description failures.
        MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                IslandGameController.getLocalizedStringById(R.string.clan_check_text),
                null,
                null,
                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                null);
    }

    private void updateAvatar() {
        // Avatar names from the config are loaded under the clans/ prefix through the bitmap
        // manager and shown in the icon view.
        String imgName = "clans/" + avatar;
        Bitmap bitmap = ServiceLocator.getBitmapManager().getBitmap(imgName);
        avatarView.setImageBitmap(bitmap);
    }

}
