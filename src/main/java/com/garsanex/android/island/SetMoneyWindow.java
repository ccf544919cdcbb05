/*
 * A dialog with a number field and plus, minus, set and close buttons that changes one game value,
 * picked by the type code given at construction: 0 for money1, 1 for total energy, 2 for total
 * staff. The static show methods post construction to the GL view's thread. Plus adds the entered
 * amount, minus subtracts it, and set passes the gap between the entry and the current value.
 * Every action button dismisses the dialog afterwards, even for a type code outside 0 to 2, which
 * matches no case.
 */
package com.garsanex.android.island;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;

import org.cocos2d.nodes.CCDirector;

public class SetMoneyWindow extends WindowDialog {
	
	/**
	 * Holds the type code so createLandScapeDialog can read it.
	 */
	private class Params
	{
		public int type;
		public Params(int targetType){
			type = targetType;
		}
	}
	
	private Params mParams;
	
	public static void showDialog ()
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new SetMoneyWindow(0);
            }
        });
       
    }
	
    public static void showEnergySetWindow ()
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new SetMoneyWindow(1);
            }
        });
       
    }
    
	
    public static void showStaffSetWindow ()
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new SetMoneyWindow(2);
            }
        });
       
    }

    /**
     * mParams is assigned before createDialog runs, so the type is already set when the dialog is
     * built.
     */
    public SetMoneyWindow(int targetType)
    {
    	mParams = new Params(targetType);
    	createDialog();
    }

    @Override
	public void initDialogFail() {
		super.initDialogFail();
	}

    private void actionClose() {
    	mDialog.dismiss();
    }
    
    @Override
    public void createLandScapeDialog(){
    	
            // The type is copied into a final local so the click listeners can capture it.
            final int type = mParams.type;
            
            
            mDialog.setContentView(R.layout.set_money);

            Button plusButton = (Button) mDialog.findViewById(R.id.but_plus);
            Button minusButton = (Button) mDialog.findViewById(R.id.but_Minus);
            Button setButton = (Button) mDialog.findViewById(R.id.but_set);
            Button closeButton = (Button) mDialog.findViewById(R.id.but_close);

            final EditText countText = (EditText)mDialog.findViewById(R.id.set_money_count);
            // The field starts at "0", so pressing a button without typing applies 0.
            countText.setText("0");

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
                    // valMoney stays 0 unless getLongValue reports a value above 0, in which case
                    // the text is parsed again with parseLong. Zero and negative entries both
                    // apply nothing.
                    long val = AndroidHelpers.getLongValue(countText.getText().toString());
                    long valMoney = 0;
                    if(val > 0)
                        valMoney = Long.parseLong(countText.getText().toString());
                    switch (type)
                    {
                        case 0:
                            ServiceLocator.getMapState().applyMoney1(valMoney);
                            break;
                        case 1:
                        	// The cast to int keeps only the low 32 bits of amounts beyond the int
                        	// range.
                        	ServiceLocator.getMapState().applyTotalEnergy((int)valMoney);
                            break;
                        case 2:
                        	ServiceLocator.getMapState().applyTotalStaff((int)valMoney);
                            break;
                    }
                    mDialog.dismiss();
                }
            });

            minusButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    long val = AndroidHelpers.getLongValue(countText.getText().toString());
                    long valMoney = 0;
                    if(val > 0)
                        valMoney = Long.parseLong(countText.getText().toString());

                    switch (type)
                    {
                        case 0:
                            // The amount is negated, so an entry of 50 passes -50.
                            ServiceLocator.getMapState().applyMoney1(-valMoney);
                            break;
                        case 1:
                        	ServiceLocator.getMapState().applyTotalEnergy((int)-valMoney);
                            break;
                        case 2:
                        	ServiceLocator.getMapState().applyTotalStaff((int)-valMoney);
                            break;
                    }
                    mDialog.dismiss();
                }
            });
            setButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    long val = AndroidHelpers.getLongValue(countText.getText().toString());
                    long valMoney = 0;
                    if(val > 0)
                        valMoney = Long.parseLong(countText.getText().toString());

                    switch (type)
                    {
                        case 0:
                            // Passes the entry minus the current value, e.g. entry 300 against
                            // current money1 of 120 passes 180. The current value comes from
                            // ProfileState, while the change goes through MapState.
                            ServiceLocator.getMapState().applyMoney1(valMoney - ServiceLocator.getProfileState().getMoney1());
                            break;
                        case 1:
                        	// The cast binds to valMoney before the subtraction. Energy and staff
                        	// are both read and changed through MapState.
                        	ServiceLocator.getMapState().applyTotalEnergy((int)valMoney - ServiceLocator.getMapState().getTotalEnergy());
                            break;
                        case 2:
                        	ServiceLocator.getMapState().applyTotalStaff((int)valMoney - ServiceLocator.getMapState().getTotalStaff());
                            break;
                    }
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
