/*
 * Shows a lottery prize dialog built from an options map. Static show() uses the shared showed
 * flag to block a second window and posts construction to the UI thread. The constructor stores
 * the map in Params and calls createDialog(). createLandScapeDialog() fills the title, the prize
 * texts and a grid of prize images, buttons and money labels from the prizeInfo list. The flag is
 * cleared when the dialog is dismissed or its setup fails, and tapping a prize view opens
 * InfoWindow for the building name in its tag.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class LotteryRewardWindow extends WindowDialog
{
    /**
     * Shared by every instance; true from the moment show() is called until the dialog is
     * dismissed or its setup fails, so repeated show() calls in between do nothing.
     */
    private static boolean showed = false;

    private Params mParams;

    public static void show(final HashMap<String,Object> options)
    {
        if(showed) return;
        showed = true;
        // Construction is posted to run later on the view's UI thread; the flag is already set, so
        // a second call before the post runs is still ignored.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                // The local reference is not used further; the constructor does all the work.
                LotteryRewardWindow window = new  LotteryRewardWindow(options);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        // Clearing the flag here lets a later show() try again after a failed setup.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        final HashMap<String,Object> options = mParams.options;

        dialog().setContentView(R.layout.lotto_reward_window);

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // Any dismissal, whatever caused it, clears the flag before discard() runs.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                showed = false;
                discard();
            }
        });

        final Button closeBtn = (Button) dialog().findViewById(R.id.buttonclose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                actionCancel();
            }
        });

        final Button cancelBtn = (Button) dialog().findViewById(R.id.buttoncancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                actionCancel();
            }
        });

        // Each text key is optional; when a key is absent, the layout's own text stays in place.
        if(options.containsKey("title"))
        {
            String title = (String)options.get("title");
            TextView titleText = (TextView)dialog().findViewById(R.id.lotto_title);
            titleText.setText(title);
        }

        if(options.containsKey("prizeText1"))
        {
            String text = (String)options.get("prizeText1");

            TextView boldBuildTitle = (TextView)dialog().findViewById(R.id.lottotext_1);
            boldBuildTitle.setText(text);
        }

        if(options.containsKey("prizeText2"))
        {
            String text = (String)options.get("prizeText2");

            TextView boldBuildTitle = (TextView)dialog().findViewById(R.id.lottotext_2);
            boldBuildTitle.setText(text);
        }

        if(options.containsKey("prizeInfo"))
        {
            // prizeInfo must be a list of maps; each entry is read for pos, ticketType,
            // prizeBuilding1, prizeBuilding2 and prizeMoney2.
            final ArrayList<HashMap<String,Object> > pzinfo = (ArrayList<HashMap<String,Object> >)options.get("prizeInfo");

            // Eight slots: indexes 0-2 are row one, 3-5 row two, and 6-7 the extra second-building
            // slots. imagesIds uses the same order, so one index addresses a matching button and
            // image.
            int buttonsIds[] = {R.id.button111, R.id.button12, R.id.button13, R.id.button211, R.id.button22, R.id.button23, R.id.button112, R.id.button212};

            // One listener is shared by all sixteen views; it reads the building name set as the
            // view's tag, and a view left without a String tag does nothing when tapped.
            View.OnClickListener buttonsCallback = new View.OnClickListener() {
                public void onClick (View v) {
                    Object infoKey = v.getTag();

                    if(infoKey instanceof String)
                    {
                        InfoWindow.show((String)infoKey, true);
                    }
                }
            };

            // Every button and image gets the listener, including slots that no prize fills.
            for( int i=0;i<8;i++ )
            {
                int buttonId = buttonsIds[i];
                Button btn = (Button) dialog().findViewById(buttonId);
                btn.setOnClickListener(buttonsCallback);
            }

            int imagesIds[] = {R.id.imageView111, R.id.imageView12, R.id.imageView13, R.id.imageView211, R.id.imageView22, R.id.imageView23, R.id.imageView112, R.id.imageView212};

            for( int i=0;i<8;i++ )
            {
                int imgId = imagesIds[i];
                ImageView img = (ImageView) dialog().findViewById(imgId);
                img.setOnClickListener(buttonsCallback);
            }

            // Only six money labels: the extra slots 6 and 7 have none.
            int textsIds[] = {R.id.lotto_reward_text_11, R.id.lotto_reward_text_12, R.id.lotto_reward_text_13, R.id.lotto_reward_text_21, R.id.lotto_reward_text_22, R.id.lotto_reward_text_23};

            // Local to this call; a bitmap loaded for a building name is reused when the same name
            // appears again. SoftReference lets the memory be reclaimed, in which case get()
            // returns null and the image is loaded again.
            HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

            for( HashMap<String,Object> prize : pzinfo )
            {
                Object posObj = prize.get("pos");
                Object ticketTypeObj = prize.get("ticketType");
                Object building1Obj = prize.get("prizeBuilding1");
                Object building2Obj = prize.get("prizeBuilding2");
                Object money2Obj = prize.get("prizeMoney2");

                // Entries missing any of the five keys are skipped entirely.
                if(posObj == null || ticketTypeObj == null || building1Obj == null || building2Obj == null || money2Obj == null) continue;

                int pos = AndroidHelpers.getIntValue(posObj);
                int ticketType = AndroidHelpers.getIntValue(ticketTypeObj);
                String building1 = (String)building1Obj;
                String building2 = (String)building2Obj;
                String money2 = (String)money2Obj;

                // The first position may carry a second building, shown in the extra slots 6 and 7
                if(pos == 1 && !building2.equals(""))
                {
                    // ticketType 1 maps to slot 6 and ticketType 2 to slot 7; this runs before the
                    // range check below.
                    int extraIndex = ticketType + 5;
                    ((Button) dialog().findViewById(buttonsIds[extraIndex])).setTag(building2);
                    ImageView extraImg = (ImageView) dialog().findViewById(imagesIds[extraIndex]);
                    extraImg.setTag(building2);

                    SoftReference<Bitmap> extraRef = bitmapCache.get(building2);
                    Bitmap extraBitmap = extraRef != null ? extraRef.get() : null;
                    if(extraBitmap == null)
                    {
                        extraBitmap = ServiceLocator.getContentService().getImage("lottery/" + building2 + ".png");
                        bitmapCache.put(building2, new SoftReference<Bitmap>(extraBitmap));
                    }
                    extraImg.setImageBitmap(extraBitmap);
                }

                // Rows follow the ticket type, columns the position
                ticketType--;
                pos--;
                // Example: ticketType 2 and pos 3 give 1 * 3 + 2 = 5, the last cell of row two;
                // ticketType 1 and pos 1 give 0.
                int index = ticketType * 3 + pos;
                // An entry outside 0..5 gets no main cell, though its second building may already
                // have been placed above.
                if(index < 0 || index >= textsIds.length) continue;

                ((Button) dialog().findViewById(buttonsIds[index])).setTag(building1);
                ImageView img = (ImageView) dialog().findViewById(imagesIds[index]);
                img.setTag(building1);

                SoftReference<Bitmap> ref = bitmapCache.get(building1);
                Bitmap bitmap = ref != null ? ref.get() : null;
                if(bitmap == null)
                {
                    // Images are loaded from lottery/<building>.png through the content service.
                    bitmap = ServiceLocator.getContentService().getImage("lottery/" + building1 + ".png");
                    bitmapCache.put(building1, new SoftReference<Bitmap>(bitmap));
                }
                img.setImageBitmap(bitmap);

                // Entries whose index falls outside 0..5 were skipped above, so this check
                // always passes.
                if(index != -1)
                {
                    TextView moneyText = (TextView) dialog().findViewById(textsIds[index]);
                    moneyText.setText(money2);
                }
            }
        }


        // Shown only after every view has been filled.
        dialog().show();
    }

    /**
     * Private, so windows are created only through show(). mParams is set before createDialog() is
     * called; createLandScapeDialog() reads the options from it.
     */
    private LotteryRewardWindow(HashMap<String,Object> options) {

        mParams = new Params(options);

        createDialog();
    }

    public void actionCancel() {
        // Plays the click sound, then dismisses, which runs the dismiss listener that clears the
        // flag.
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private class Params {
        public HashMap<String,Object> options;

        public Params(HashMap<String,Object> _options)
        {
            options = _options;
        }
    }

}
