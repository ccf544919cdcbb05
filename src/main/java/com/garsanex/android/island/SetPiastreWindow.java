/*
 * A dialog that changes money2 on ProfileState with plus, minus, set and close buttons. showDialog
 * posts construction to the GL view's thread, and the constructor builds the dialog straight away.
 * Plus adds the entered amount, minus subtracts it, and set passes the entry minus the current
 * money2. A successful action dismisses the dialog.
 */
package com.garsanex.android.island;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;

import org.cocos2d.nodes.CCDirector;

public class SetPiastreWindow extends WindowDialog {

	public static void showDialog ()
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new SetPiastreWindow();
            }
        });
       
    }

    public SetPiastreWindow()
    {
    	createDialog();
    }

    private void actionClose() {
    	mDialog.dismiss();
    }
    
    @Override
    public void createLandScapeDialog(){
    	// Each listener looks up the count field again on every click instead of keeping a
    	// reference.
    	mDialog.setContentView(R.layout.set_piastre);

        Button plusButton = (Button) mDialog.findViewById(R.id.but_plus);
        Button minusButton = (Button) mDialog.findViewById(R.id.but_Minus);
        Button setButton = (Button) mDialog.findViewById(R.id.but_set);
        Button closeButton = (Button) mDialog.findViewById(R.id.but_close);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	actionClose();
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A negative entry becomes 0. Text that is empty or not a number leaves money2
                // unchanged and the window open.
                EditText countText = (EditText)mDialog.findViewById(R.id.set_money_count);
                long val;
                try {
                    // The text is parsed twice: once for the sign test and once for the value
                    // kept.
                    val = Long.parseLong(countText.getText().toString())>=0 ?Long.parseLong(countText.getText().toString()): 0;
                } catch (NumberFormatException e) {
                    return;
                }
                ServiceLocator.getProfileState().applyMoney2(val);
                mDialog.dismiss();
            }
        });

        // Parses like the plus button, then negates: an entry of 40 passes -40 to applyMoney2.
        minusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText countText = (EditText)mDialog.findViewById(R.id.set_money_count);
                long val;
                try {
                    val = Long.parseLong(countText.getText().toString())>=0 ?Long.parseLong(countText.getText().toString()): 0;
                } catch (NumberFormatException e) {
                    return;
                }
                ServiceLocator.getProfileState().applyMoney2(-val);
                mDialog.dismiss();
            }
        });
        // Passes the entry minus the current money2, e.g. entry 500 against 200 passes 300. A
        // negative entry counts as 0, so it passes minus the current balance.
        setButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText countText = (EditText)mDialog.findViewById(R.id.set_money_count);
                long val;
                try {
                    val = Long.parseLong(countText.getText().toString())>=0 ?Long.parseLong(countText.getText().toString()): 0;
                } catch (NumberFormatException e) {
                    return;
                }
                ServiceLocator.getProfileState().applyMoney2(val - ServiceLocator.getProfileState().getMoney2());
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Left empty, so no layout is set in portrait.
     */
    @Override
    public void createPortraitDialog() {
		
	}
}
