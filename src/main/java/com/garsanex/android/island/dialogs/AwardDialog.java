/*
 * Shows a single reward popup listing money, experience, energy and up to three resource rows,
 * with optional confirm and decline buttons. Each static entry point checks and sets the shared
 * isShowing flag, calls org.cocos2d.c.d.b().a(false), and posts a Runnable that runs the
 * constructor. The constructor fills the tourist_view layout and shows the dialog. The dismiss
 * listener clears the flag and makes the matching a(true) call, so any way of closing the dialog
 * lets the next award through. Calls that arrive while a popup is up are dropped, not queued.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.common.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AwardDialog {
    /**
     * Guards against stacking a second award popup; cleared on every dismiss.
     */
    private static volatile boolean isShowing = false;
	/**
	 * The dialog built by the constructor; the button listeners close it through this field.
	 */
	private Dialog dialog;
	private AwardDialogCallback callback;
	
	/**
	 * Each method's return value decides whether the popup closes: true dismisses it, false leaves
	 * it open with isShowing still set.
	 */
	public interface AwardDialogCallback { 
		public boolean confirm();
		public boolean decline();
	}
	
	
	/**
	 * Convenience overload without energy that forwards to the eleven-argument overload below with
	 * the glow shown and default button labels.
	 */
	public static void show(final String title, final String text, final String image_path_or_bitmap, final int money1, final int money2, final int xp, final ArrayList<HashMap<String, Object>> resources, final AwardDialogCallback callback)
	{
		show(title, text, image_path_or_bitmap, money1, money2, xp, resources, callback, false, null, null);
	}
	
	
	/**
	 * Forwards with energy 0; the glow flag and custom labels are not passed on, so the full
	 * overload always receives false and null labels from here.
	 */
	public static void show(final String title, final String image_path_or_bitmap, final String text, final int money1, final int money2, final int xp, final ArrayList<HashMap<String, Object>> resources, final AwardDialogCallback callback, final boolean hideBackgroundGlow, String confirmTextAgree, String confirmTextDisagree)
	{
		show(title, image_path_or_bitmap, text, money1, money2, xp, 0, resources, callback, false, null, null);
	}

    @SuppressWarnings("unchecked")
	public static void show(final String title, final String image_path_or_bitmap, final String text, final int money1, final int money2, final int xp, final int energy,
                            final ArrayList<HashMap<String, Object>> resources, final AwardDialogCallback callback, final boolean hideBackgroundGlow, final String confirmTextAgree, final String confirmTextDisagree) {
        // The flag stays true from here until the dialog's dismiss listener runs, so a second call
        // in that window shows nothing.
        if (!isShowing) {
            isShowing = true;
            // Paired with the a(true) call in the dismiss listener.
            org.cocos2d.c.d.b().a(false);
            // The dialog is created inside the posted Runnable rather than here; because the flag
            // is already set, calls that arrive before the Runnable runs are still rejected.
            org.cocos2d.h.c.h().f().post(new Runnable() {
                public void run() {
                    // image_path_or_bitmap fills the constructor's textIn slot, which is the
                    // picture source, and text fills info; the icon argument is passed empty.
                    new AwardDialog(title, image_path_or_bitmap, text, money1, money2, xp, resources, energy, "", callback, hideBackgroundGlow, confirmTextAgree, confirmTextDisagree);
                }
            });
        }
    }

    @SuppressWarnings("rawtypes")
    public static void showCounted(final String title, final String image_path_or_bitmap, final String text, final int money1, final int money2
             , final int xp, final String itemId, final int count, final int energy, final AwardDialogCallback callback) {
        if (!isShowing) {
            isShowing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    final HashMap<String, Object> item = new HashMap<>();
                    item.put("name", itemId);
                    item.put("count", count);
                    ArrayList<HashMap<String, Object>> temp = new ArrayList<>();
                    temp.add(item);
                    new AwardDialog(title, image_path_or_bitmap, text, money1, money2, xp, temp, energy, "", callback, false, null, null);
                }
            });
        }
    }
	
    @SuppressWarnings("unchecked")
	public static void show(final String title, final String text, final String image_path_or_bitmap, final int money1, final int money2, final int xp, final ArrayList<HashMap<String, Object>> resources, final int energy, final AwardDialogCallback callback)
    {
        // Same gating as the full overload, with energy but without custom labels or the glow
        // option.
        if (!isShowing) {
            isShowing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().f().post(new Runnable() {
                public void run() {
                    new AwardDialog(title, text, image_path_or_bitmap, money1, money2, xp, resources, energy, "", callback, false, null, null);
                }
            });
        }
    }
	
	/**
	 * Builds and shows the dialog synchronously; the static methods call it from a posted
	 * Runnable. textIn is the picture source, either a String asset path or a Bitmap, and info is
	 * the body text.
	 */
	@SuppressWarnings("unchecked")
	public AwardDialog(String title, Object textIn, final String info, int money1, int money2, int xp, ArrayList<HashMap<String, Object>> resources, int energy, String icon, final AwardDialogCallback callback, final boolean hideBackgroundGlow, String confirmTextAgree, String confirmTextDisagree)
	{
		this.callback = callback;

		Context context = org.cocos2d.h.c.h().b();
		dialog = new Dialog(context, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.tourist_view);
		
		TextView title_text = (TextView) dialog.findViewById(R.id.title_text);
		title_text.setText(title);
		
		// The choice buttons are labelled and wired only when a callback exists. Labels fall back
		// to the localized agreeText and disagreeText keys when no custom text is given.
		if ( callback != null ) {
			TextView t1 = (TextView) dialog.findViewById(R.id.textView6);
			TextView t2 = (TextView) dialog.findViewById(R.id.TextView01);
			
			Button b = (Button) dialog.findViewById(R.id.but_first);
			if ( confirmTextAgree != null )
				t1.setText(confirmTextAgree);
			else 
				t1.setText(IslandGameController.getLocalizedString("agreeText"));
		
			Button c = (Button) dialog.findViewById(R.id.but_second);
			if ( confirmTextDisagree != null )
				t2.setText(confirmTextDisagree);
			else 
				t2.setText(IslandGameController.getLocalizedString("disagreeText"));
			
	        b.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);

					// The dialog closes only when confirm() returns true; a false return keeps it
					// open.
					boolean result = true;
					if ( callback != null ) {
						result = callback.confirm();
					}
					if ( result )
						dialog.dismiss();
				}
			});	
	        
	        c.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);

					// Same rule for decline(): a false return keeps the dialog and the isShowing
					// gate in place.
					boolean result = true;
					if ( callback != null ) {
						result = callback.decline();
					}
					if ( result )
						dialog.dismiss();

				}
			});
		}
		
		ImageView image = (ImageView)dialog.findViewById(R.id.image); 
		
		TextView tText = (TextView)dialog.findViewById(R.id.text_info);
		tText.setText(info);
		// A String is loaded through the asset loader and a Bitmap is set directly; any other
		// type, including null, leaves the layout's image as it is.
		if (textIn instanceof String)
			image.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap((String)textIn));
        else if (textIn instanceof Bitmap)
            try {
                image.setImageBitmap((Bitmap)textIn );
            } catch (Exception ex) {

            }
		
		RelativeLayout layout_money1 = (RelativeLayout)dialog.findViewById(R.id.layout_money1);
		TextView money1_text = (TextView)dialog.findViewById(R.id.text_money1);
		RelativeLayout layout_money2 = (RelativeLayout)dialog.findViewById(R.id.layout_money2);
		TextView money2_text = (TextView)dialog.findViewById(R.id.text_money2);
		RelativeLayout layout_xp = (RelativeLayout)dialog.findViewById(R.id.layout_xp);
		TextView xp_text = (TextView)dialog.findViewById(R.id.text_xp);
		RelativeLayout layout_energy = (RelativeLayout)dialog.findViewById(R.id.layout_energy);
		TextView energy_text = (TextView)dialog.findViewById(R.id.text_energy);
		ImageView energy_image = (ImageView)dialog.findViewById(R.id.image_energy);
		
		// The xp, money2 and energy rows appear only for positive values, while money1 also
		// appears when negative, in red. For example, money1 = -50 shows "-50" in red, and money1
		// = 0 hides the row.
		if ( xp > 0 ) {
			layout_xp.setVisibility(View.VISIBLE);
			xp_text.setText(""+String.valueOf(xp));
		}
		else
			layout_xp.setVisibility(View.GONE);
		
		if (money1 != 0) {
			layout_money1.setVisibility(View.VISIBLE);
			money1_text.setText(""+String.valueOf(money1));
            if (money1 < 0)
                money1_text.setTextColor(Color.RED);
		} else {
			layout_money1.setVisibility(View.GONE);
		}
		
		if ( money2 > 0 ) {
			layout_money2.setVisibility(View.VISIBLE);
			money2_text.setText(""+String.valueOf(money2));
		} else {
			layout_money2.setVisibility(View.GONE);
		}

		// Rows are filled in list order up to the slots available: three when hideBackgroundGlow
		// is set, otherwise two. With five resources and the flag off, only the first two are
		// shown.
		if (resources != null) {
            int[] ids;
            int length;
            if (hideBackgroundGlow) {
                ids = new int[] { R.id.layout_resources, R.id.layout_resources2, R.id.layout_resources3 };
                length = Math.min(ids.length, resources.size());
            } else {
                ids = new int[] { R.id.layout_resources, R.id.layout_resources2 };
                length = Math.min(ids.length, resources.size());
            }
            for (int i = 0; i < length; i++) {
                RelativeLayout layout_resources = (RelativeLayout) dialog.findViewById(ids[i]);
                HashMap<String, Object> res = resources.get(i);
                // Each map must hold an Integer under "count", or the cast and unboxing fail. A
                // zero count skips the row and leaves its layout visibility unchanged.
                int count = (Integer) res.get("count");
                if (count != 0) {
                    String name = (String) res.get("name");
                    layout_resources.setVisibility(View.VISIBLE);
                    fillResourceRow(layout_resources, count, name);
                }
            }
		}
		
		// A missing energy icon is only logged, and the row is still shown with its number.
		if ( energy > 0 ) {
			try {
				energy_image.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("action_energy_drop.png"));
			}
			catch (Exception e) {
				Log.e("AwardsWindow", "icon lost");
			}
			layout_energy.setVisibility(View.VISIBLE);
			energy_text.setText(""+String.valueOf(energy));
		} else {
			layout_energy.setVisibility(View.GONE);
		}
	
		// The close button cancels rather than dismisses. Android's cancel runs the cancel
		// listener and then dismisses, so the dismiss listener fires on this path too.
		Button close = (Button)dialog.findViewById(R.id.but_close);
		close.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
			
	        
		// Resets the gate and makes the a(true) call that pairs with a(false) in the show methods;
		// the choice buttons, the close button and back all end here.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				isShowing = false;
				org.cocos2d.c.d.b().a(true);
			}		
		});
		// Cancel only adds the click sound, handed as a Runnable to the a(...) method of f(); the
		// choice buttons play their own sound before dismissing.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				org.cocos2d.h.c.h().f().a(new Runnable() {
					@Override
					public void run() {
						playClickSound();
					}
				});
				
			}
		});
				
		       
		dialog.show();
	}
    /**
     * Looks up the resource's icon name through the level manager, prefixes it with icons/, and
     * trims transparent edges before display. A load failure is logged with the path, and the
     * count is still written, in red when negative.
     */
    private void fillResourceRow(final RelativeLayout view, final int countValue, final String resourceName) {
        TextView count = (TextView)view.findViewById(R.id.text_resources);
        ImageView image = (ImageView)view.findViewById(R.id.image_resources);
        String icon = "icons/" + ServiceLocator.getUserProfile().getLevelManager().getResourceIcon(resourceName);
        try {
            image.setImageBitmap(ResourceHelper.trimTransparent(ServiceLocator.getAssetLoader().loadBitmap(icon)));
        } catch (Exception e) {
            Log.e("AwardsWindow", "icon lost: " + icon);
        }
        count.setText(String.valueOf(countValue));
        if (countValue < 0)
            count.setTextColor(Color.RED);
    }
    private void playClickSound() {
        SoundManager.playEffect(R.raw.mouse_click);
    }
		
}
