/*
 * Shows the options popup with three toggles, for music, sound effects and graphics quality, plus
 * a close button. The static open guards with isOpen, calls c.h().r() and posts construction. The
 * dismiss handler clears isOpen and calls c.h().s() through c.h().f().a, so the two calls pair up
 * over one dialog's life. Each toggle flips its setting in SoundManager or the resource loader,
 * then redraws its button and label from the value read back.
 */
package com.garsanex.android.island;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

public class OptionsDialog {
	private Dialog dialog;
	private Button musicButton;
	private Button soundButton;
    private Button graphicsButton;

    private TextView musicLabel;
    private TextView soundLabel;
    private TextView graphicsLabel;

	/**
	 * Static so only one dialog is opened at a time; stays true from open until the dismiss
	 * handler's Runnable runs.
	 */
	private static boolean isOpen = false;
	
	public static void open() {
		if (isOpen)
			return;
		
		isOpen = true;
		c.h().r();
		c.h().f().post(new Runnable() {
			public void run() {
				new OptionsDialog();
			}
		});
	}
	
	public OptionsDialog() {
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.options_view);

		musicButton = (Button)dialog.findViewById(R.id.but_music);
		// These first backgrounds and labels are replaced by the update call that follows, which
		// reads the actual setting.
		musicButton.setBackgroundResource(R.drawable.service_music_on);
		musicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    toggleMusic();
			}
		});

        musicLabel = (TextView)dialog.findViewById(R.id.but_music_text);
        musicLabel.setText(R.string.actionMusicOnHint);
        updateMusicButton();

		soundButton = (Button)dialog.findViewById(R.id.but_sound);
		soundButton.setBackgroundResource(R.drawable.service_sound_on);
		soundButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                toggleSound();
			}
		});

        soundLabel = (TextView)dialog.findViewById(R.id.but_sound_text);
        soundLabel.setText(R.string.actionSoundOnHint);
        updateSoundButton();


        graphicsButton = (Button)dialog.findViewById(R.id.but_hidetail);
        graphicsButton.setBackgroundResource(R.drawable.service_graphics_hi);
        graphicsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleGraphics();
            }
        });

        graphicsLabel = (TextView)dialog.findViewById(R.id.but_hidetail_text);
        graphicsLabel.setText(R.string.actionGraphicsHiHint);
        updateGraphicsButton();

		Button closeButton =(Button)dialog.findViewById(R.id.but_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					close();
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				c.h().f().a(new Runnable() {
					public void run() {
						isOpen = false;
						c.h().s();
					}});
			}
		});
		
		// Cancels go through close, so they also play the click before dismissing, and every close
		// path ends in the dismiss handler that resets isOpen.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				c.h().f().a(new Runnable(){
					public void run(){
						close();
					}
				});
				
			}
		});

		dialog.show();
	}
	
	private void close() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}

    private void updateMusicButton()
    {
        boolean isMusicOn = SoundManager.isMusicEnabled();
        int labelId = isMusicOn ? R.string.actionMusicOnHint : R.string.actionMusicOffHint;

        musicButton.setBackgroundResource(isMusicOn ? R.drawable.service_music_on : R.drawable.service_music_off);
        musicLabel.setText(labelId);
    }

    private void updateSoundButton()
    {
        boolean isSoundOn = SoundManager.isSoundEnabled();
        int labelId = isSoundOn ? R.string.actionSoundOnHint : R.string.actionSoundOffHint;

        soundButton.setBackgroundResource(isSoundOn ? R.drawable.service_sound_on : R.drawable.service_sound_off);
        soundLabel.setText(labelId);
    }

    private void updateGraphicsButton()
    {
        boolean isHighQ = ServiceLocator.getResourceLoader().isHighQuality();
        int labelId = isHighQ ? R.string.actionGraphicsHiHint : R.string.actionGraphicsLowHint;

        graphicsButton.setBackgroundResource(isHighQ ? R.drawable.service_graphics_hi : R.drawable.service_graphics_low);
        graphicsLabel.setText(labelId);
    }

    /**
     * The button is refreshed after the toggle so it reflects the new state; the click is played
     * last.
     */
    private void toggleMusic()
    {
        SoundManager.toggleMusic();
        updateMusicButton();
        SoundManager.playEffect(R.raw.mouse_click);
    }

    private void toggleSound()
    {
        SoundManager.toggleSound();
        updateSoundButton();
        SoundManager.playEffect(R.raw.mouse_click);
    }

    /**
     * Stores the negation of the current quality, so each tap alternates between high and low; the
     * button is then refreshed from the loader.
     */
    private void toggleGraphics()
    {
        boolean isHighQ = ServiceLocator.getResourceLoader().isHighQuality();

        ServiceLocator.getResourceLoader().setHighQuality(!isHighQ);

        updateGraphicsButton();

        SoundManager.playEffect(R.raw.mouse_click);
    }
}
