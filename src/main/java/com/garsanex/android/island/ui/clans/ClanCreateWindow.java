package com.garsanex.android.island.ui.clans;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * Dialog for creating a clan. At most one instance is meant to be open, tracked by the static
 * showed flag, which is set in show() and cleared on dismiss or on a failed dialog init.
 */
public class ClanCreateWindow extends WindowDialog{

    /**
     * текущее название клана
     */
    private String mClanName = "";

    /**
     * текущая иконка клана
     */
    private String mClanIcon = "";

    /**
     * текущее описание клана
     */
    private String mClanDesc = "";

    /**
     * поле ввода имени клана
     */
    private EditTextBackEvent nameEdit;

    /**
     * поле ввода описания клана
     */
    private EditTextBackEvent descEdit;

    /**
     * аватарка клана
     */
    private ImageView icon;

    /**
     * текущий индекс в массиве доступных аватарок
     */
    private int curAvatarIndex = 0;

    /**
     * флаг, указывающий на то, что окно открыто
     */
    private static boolean showed = false;

    /**
     * конструктор окна, создает диалог
     */
    private ClanCreateWindow(){
        super();

        createDialog();
    }

    /**
     * метод обработки ошибок при создании диалога
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();

        // Clear the flag so show() can open the window again after a failed init; otherwise every
        // later show() call would return early.
        showed = false;
    }

    /**
     * создание окна
     */
    @Override
    public void createLandScapeDialog() {
        // прикрепляем разметку
        dialog().setContentView(R.layout.clan_create_view);

        // получаем и привязываем кнопку закрытия
        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // получаем поле ввода имени
        nameEdit = (EditTextBackEvent) dialog().findViewById(R.id.nameEdit);
        // получаем поле ввода описания
        descEdit = (EditTextBackEvent) dialog().findViewById(R.id.descEdit);

        // Attach TextWatcher to EditText
        nameEdit.addTextChangedListener(new TextWatcher() {
            // Re-validates the whole name on every edit. Code 0 (valid) leaves any earlier error
            // in place, because only the default branch clears it and checkText never returns
            // other codes.
            public void  afterTextChanged(Editable s) {
                // после изменения поле имени проверяем его текущее значение
                int resText = checkText(nameEdit.getText().toString(), 16);
                // проверяем, какая ошибка возникла
                switch(resText){
                    // слишком длинный текст
                    case 1:
                        nameEdit.setError(Game.getStringById(R.string.too_long_text));
                        break;
                    // слишком короткий текст
                    case 2:
                        nameEdit.setError(Game.getStringById(R.string.too_short_text));
                        break;
                    // введены два дефиса подряд
                    case 3:
                        nameEdit.setError(Game.getStringById(R.string.too_much_tire));
                        break;
                    // введено два пробела подряд
                    case 4:
                        nameEdit.setError(Game.getStringById(R.string.too_much_spaces));
                        break;
                    // введено два нижнего подчеркивания
                    case 5:
                        nameEdit.setError(Game.getStringById(R.string.too_much_bottom));
                        break;
                    case 0:
                        break;
                    // другая ошибка
                    default:
                        nameEdit.setError(null);
                        break;
                }
            }

            // вспомогательные колбеки, не используются
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // Attach TextWatcher to EditText
        descEdit.addTextChangedListener(new TextWatcher() {
            // Only the over-length code (1) is reported here. Descriptions shorter than 3
            // characters or with doubled characters still get codes 2 to 5, but no error is shown
            // for them.
            public void  afterTextChanged(Editable s) {
                // после изменения поля описания проверяем его текущее значение
                int resText = checkText(descEdit.getText().toString(), 100);
                // проверяем, какая ошибка возникла
                switch(resText){
                    // слишком длинный текст
                    case 1:
                        descEdit.setError(Game.getStringById(R.string.too_long_text));
                    default:
                }
            }

            // вспомогательные колбеки, не используются
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // получаем список аватарок для клана
        final ArrayList clanAvatars = (ArrayList)ServiceLocator.getGlobalConfig().get("clan_avatars_list");

        // выбираем один из них случайным образом
        curAvatarIndex = new Random().nextInt(clanAvatars.size());
        // The initial avatar is random. An empty clan_avatars_list makes nextInt throw, because
        // the bound must be positive.
        mClanIcon = (String) clanAvatars.get(curAvatarIndex);

        icon = (ImageView) dialog().findViewById(R.id.icon);
        ImageView arrowLeft = (ImageView) dialog().findViewById(R.id.arrow_left);
        ImageView arrowRight = (ImageView) dialog().findViewById(R.id.arrow_right);

        // ставим выбранную аватарку
        changeAvatar();

        // добавляем обработчики нажатия на кнопочки переключения иконок

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                curAvatarIndex --;
                // Wrap to the last avatar, so with 5 avatars pressing left from index 0 goes to 4.
                if (curAvatarIndex < 0)
                    curAvatarIndex = clanAvatars.size() - 1;

                mClanIcon = (String) clanAvatars.get(curAvatarIndex);
                changeAvatar();
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                curAvatarIndex ++;
                // Wrap to the first avatar, so with 5 avatars pressing right from index 4 goes to
                // 0.
                if (curAvatarIndex > clanAvatars.size() - 1)
                    curAvatarIndex = 0;

                mClanIcon = (String) clanAvatars.get(curAvatarIndex);
                changeAvatar();
            }
        });

        // выводим на кнопке создания цену создания клана
        int clan_create_price = AndroidHelpers.getIntValue(ServiceLocator.getGlobalConfig().get("clan_create_price"));

        TextView textView = (TextView) dialog().findViewById(R.id.button1_text);
        // The create_clan_for string is expected to contain an integer format specifier for the
        // price.
        textView.setText(String.format(Game.getStringById(R.string.create_clan_for), clan_create_price));


        // кнопка по нажатию на которую осуществляем действие
        Button button1 = (Button) dialog().findViewById(R.id.btn_first);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createClan();
            }
        });

        // обработчики закрытия окна
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Reset here so any way of closing the dialog, whether the close button or a
                // successful creation, allows show() to be called again.
                showed = false;
                discard();
            }
        });

        // обработчики открытия окна
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        dialog().show();
    }

    /**
     * отображение окна создания нового клана
     */
    public static void show(){

        // Ignore repeated calls while the window is open or still being built, so two dialogs are
        // never created.
        if(showed)
            return;

        showed = true;

        // Stop touch dispatch and pause the cocos2d scene while the dialog is up.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // The window is built in a Runnable posted to the OpenGL view, not inline; showed is
        // already true so calls made before it runs are ignored.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ClanCreateWindow();
            }
        });
    }

    /**
     * метод, создающий клан на сервере
     */
    private void createClan(){
        // получаем название клана
        mClanName = nameEdit.getText().toString();
        // Leading and trailing spaces are trimmed and written back to the field, so the validation
        // below and the request see the same text the user now sees.
        mClanName = mClanName.trim();
        nameEdit.setText(mClanName);

        // получаем описание клана
        mClanDesc = descEdit.getText().toString();

        // The price is read again here rather than stored, so the current config value is both
        // checked and charged.
        int clan_create_price = AndroidHelpers.getIntValue(ServiceLocator.getGlobalConfig().get("clan_create_price"));

        //проверяем, что у игрока имеются деньги
        if (!ServiceLocator.getProfileState().canApplyMoney1(-clan_create_price)) {
            WindowUtils.showNotEnoughMoneyAlert(0);
            return;
        }

        //проверяем корректность названия клана (не более 16 символов)
        int resText = checkText(nameEdit.getText().toString(), 16);
        // если получили ошибку, показываем пользователю соответствующее сообщение и прерываем выполнение метода
        if (resText != 0)
        {
            showCheckTextAlert();
            return;
        }

        //проверяем, что текст описания не превышает 100 символов
        // если получили ошибку, показываем пользователю соответствующее сообщение и прерываем выполнение метода
        if (descEdit.getText().toString().length() > 100)
        {
            showCheckTextAlert();
            return;
        }


        ClanManager.RequestDelegate clanRequestDelegate = new ClanManager.RequestDelegate(){
            public void onSuccess(Object result){
                if(result instanceof HashMap){
                    // The response is expected to be a map holding a "data" map. If "data" is
                    // missing, the containsKey call below throws.
                    HashMap data = (HashMap)((HashMap)result).get("data");

                    if(data.containsKey("clanId")){
                        //отнимаем у игрока деньги, закрываем окно создания клана и открываем окно информации о клане
                        ServiceLocator.getProfileState().applyMoney1(-clan_create_price);
                        ServiceLocator.getClanManager().setPlayerClanId(String.valueOf(data.get("clanId")));

                        dialog().dismiss();

                        ClanInfoWindow.show();
                    }

                    // The leader flag is set independently of clanId, after the window has already
                    // been dismissed and ClanInfoWindow.show() called.
                    if(data.containsKey("leaderId")){
                        if(String.valueOf(data.get("leaderId")).equals(ServiceLocator.getSocial().myRealPlayerId())){
                            ServiceLocator.getClanManager().setIsPlayerLeader(true);
                        }
                    }
                }

            }

            public void onError(){

            }
        };

        // The request carries the trimmed name, the currently selected icon file name and the
        // description as entered.
        ServiceLocator.getClanManager().createClan(mClanName, mClanIcon, mClanDesc, clanRequestDelegate);
    }

    /**
     * функция для проверки вводимого текста
     * @param text текст
     * @param maxCharCount максимальное количество символов
     * @return код ошибки
     */
    private int checkText(String text, int maxCharCount)
    {
        // Returns the first error found in this order: length over the limit (1), fewer than 3
        // characters (2), then doubled '-' (3), ' ' (4) and '_' (5). It returns 0 if none apply,
        // and the length checks use UTF-16 char counts.
        int state = 0;

        // 0 - нет ошибки
        // 1 - количество символов превышает установленный предел
        // 2 - меньше 3 символов
        // 3 - два дефиса подряд
        // 4 - два пробела подряд
        // 5 - два нижних подчеркивания подряд

        if (text.length() > maxCharCount)
        {
            return 1;
        }

        if (text.length() < 3)
        {
            return 2;
        }

        // The starting value '0' is only a seed that matches none of the checked characters, so
        // the first character can never form a pair.
        char prev = '0';
        for (int i=0; i<text.length(); ++i)
        {
            char ch = text.charAt(i);
            if ((prev == '-') && (ch == '-'))
            {
                return 3;
            }
            prev = ch;
        }

        prev = '0';
        for (int i=0; i<text.length(); ++i)
        {
            char ch = text.charAt(i);
            if ((prev == ' ') && (ch == ' '))
            {
                return 4;
            }
            prev = ch;
        }

        prev = '0';
        for (int i=0; i<text.length(); ++i)
        {
            char ch = text.charAt(i);
            if ((prev == '_') && (ch == '_'))
            {
                return 5;
            }
            prev = ch;
        }

        return state;
    }

    /**
     * метод, показывающий окошко-предупреждение
     */
    private void showCheckTextAlert()
    {
        // показываем окошко с предупреждением
        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                             Game.getStringById(R.string.clan_check_text),
                             null,
                             null,
                             Game.getStringById(R.string.buttonOkText),
                             null);
    }

    /**
     * смена аватарки клана
     */
    private void changeAvatar(){
        // Avatar file names from config are looked up under the "clans/" folder of the content
        // service.
        String drawableIconName = "clans/" + mClanIcon;

        Bitmap clanBtm = ServiceLocator.getContentService().getImage(drawableIconName);
        icon.setImageBitmap(clanBtm);
    }

}
