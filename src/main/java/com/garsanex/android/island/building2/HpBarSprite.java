/*
 * Extends BubbleCreature with a hit-point counter whose current fraction is drawn into the bubble
 * image. onHpLost lowers hp and reports to the listener, and setBubbleImage routes named images
 * through updateHpBar. updateHpBar composes the remembered base image with a full red bar and a
 * green bar scaled to hp over maxHp. isMaleModel resets both counters, and removeSprite forgets
 * the remembered image so the next name is taken.
 */
package com.garsanex.android.island.building2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.services.ServiceLocator;

public class HpBarSprite extends BubbleCreature {
	
	public static interface HpBarListener {
		public void onHpBarFull(HpBarSprite obj);
		public void onHpBarEmpty(HpBarSprite obj);
	}
	
	private HpBarListener listener;
	/**
	 * Defaults to 7 with hp starting full; isMaleModel overwrites both.
	 */
	private int maxHp = 7;
	private int hp = maxHp;
	private String imageName;
	
	public HpBarSprite(final IslandMap grid,
			final org.cocos2d.m.d center, final boolean isMale,
			final int startDirection, final HpBarListener newListener) {
		super(grid, center, isMale, startDirection);
		
		listener = newListener;
		imageName = null;
	}
	
	public void onHpLost(final boolean isOrangeCactus) {
		// hp is not clamped, so calls after it reaches zero keep lowering it.
		--hp;
		
		// While hp is still above zero the listener gets onHpBarEmpty; at zero or below it gets
		// onHpBarFull.
		if (hp > 0) {
            listener.onHpBarEmpty(this);
        } else {
            listener.onHpBarFull(this);
        }
		
		if (isOrangeCactus) {
			updateHpBar(null, true);
        }
	}
	
	@Override
	public void setBubbleImage(final String imageName) {
		if (imageName != null) {
			updateHpBar(imageName, true);
        } else {
			super.setBubbleImage(imageName);
        }
	}
	
	public void updateHpBar(final String argImageName,
							final boolean lostHp) {

		String imageName = argImageName;

		// Only the first non-null name is kept; later names do not change the base bitmap until
		// removeSprite clears it.
		if (this.imageName == null && imageName != null) {
			this.imageName = imageName;
        }

		Bitmap bitmap = null;

		bitmap = ServiceLocator.getAssetLoader().getBitmap(this.imageName);

		Bitmap imageToChange = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

		Bitmap emptyImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

		Bitmap greenHp = ServiceLocator.getAssetLoader().getBitmap("hp_bar_green_ext.png");

		Bitmap redHp = ServiceLocator.getAssetLoader().getBitmap("hp_bar_red_ext.png");
		
		Canvas drawToFirst = new Canvas(imageToChange);
		
		Canvas drawToSecond = new Canvas(emptyImage);
		
		float drawness = (float)hp/maxHp;
		
		final float scale = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
		
		// Example: hp 6 of 7 and a 70-pixel green strip give 60, so green covers x 8 to 68 while
		// red spans 8 to 78.
		int realWidth = Math.round(drawness*greenHp.getWidth());
				
		drawToFirst.drawBitmap(greenHp, null,
				new Rect(8, 0, realWidth + 8, greenHp.getHeight()),
				null);
		
		drawToSecond.drawBitmap(redHp, null,
				new Rect(8, 0, redHp.getWidth() + 8, redHp.getHeight()),
				null);

		
		
		// Passes the base bitmap first at 0, 0, then the red layer, then the green layer.
		Bitmap res = ResourceHelper.composeBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), bitmap, 0, 0, emptyImage,
                    imageToChange);
		
		// A lost-hp update passes null as the name; otherwise the caller's argument is passed on.
		if (lostHp) {
			super.setBubbleBitmap(res, null);
        } else {
			super.setBubbleBitmap(res, imageName);
        }
	}

	@Override
	protected void syncSprite() {
		super.syncSprite();
	}
	
	@Override
	public boolean findNewPath() {
		// Path searches use 20 as the searchPath argument.
		return super.searchPath(20);
	}

	public void isMaleModel(final int newMaxHP) {
		maxHp = newMaxHP;
		hp = newMaxHP;
	}

	@Override
	public void removeSprite() {
		imageName = null;
		
		super.removeSprite();
	}
}
