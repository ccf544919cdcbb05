/*
 * Displays the info window for an expedition building during an upgrade. Its info panel refreshes
 * every second, and depending on the building's state it can offer an instant speed-up action.
 * show() uses a static flag to block duplicates, stops touch dispatch, pauses the director and
 * constructs the window through the OpenGL view's post. createLandScapeDialog fills in the title,
 * icon and padding, starts a one-second scheduled task that leads to update() rebuilding the info
 * panel, and builds the action row from mBuilding.state(). Every dismissal, whether from the close
 * button, a speed-up button or the info timer, runs actionClose to stop the timer and clear the
 * flag, and then discard().
 */
package com.garsanex.android.island.ui.expedition;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ExpeditionBuildingInUpgradeWindow extends WindowDialog {
    /**
     * Static guard shared by all instances. It is set in show() and cleared in initDialogFail and
     * actionClose.
     */
    static private boolean showed = false;
    
    LinearLayout infoLayout;
    /**
     * Screen density read once, when the window object is created. It scales the bottom padding of
     * the root layout.
     */
    float        density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    
    /**
     * Created in createLandScapeDialog. actionClose shuts it down and sets it to null.
     */
    private ScheduledThreadPoolExecutor mTimer;

    /**
     * держит параметры для окна
     */
    @SuppressWarnings("unused")
	private class Params
    {
    	public ExpeditionsBuilding _building;
    	
    	public Params(ExpeditionsBuilding building)
    	{
    		_building = building;
    	}
    }
    /**
     * Holds the building passed to the constructor until createLandScapeDialog copies it into
     * mBuilding.
     */
    private Params mParams;
    ExpeditionsBuilding mBuilding;
    
    //items
    private static final int ITEM_SPEEDUP_INSTANT = 0;
    /**
     * Evaluates to 1, so each array below has exactly one slot, at index ITEM_SPEEDUP_INSTANT.
     */
    private static final int INFO_ITEMS_COUNT = ITEM_SPEEDUP_INSTANT + 1;
    /**
     * Per-item views filled by buildWithItems, indexed by the item constant. A slot stays null
     * when its item was not built.
     */
    private Button[] _items = new Button[INFO_ITEMS_COUNT];
    private TextView[] _labels = new TextView[INFO_ITEMS_COUNT];
    private TextView[] _priceText = new TextView[INFO_ITEMS_COUNT];
    private ImageView[] _priceImage = new ImageView[INFO_ITEMS_COUNT];
    private LinearLayout actions;

    public ExpeditionBuildingInUpgradeWindow(ExpeditionsBuilding building)
    {
    	// Must be assigned before createDialog(), because createLandScapeDialog reads the building
    	// from mParams.
    	mParams = new Params(building);
    	
		createDialog();
    }
    
    public static void show(final ExpeditionsBuilding building) {
    	if (showed)return;
    	showed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                ExpeditionBuildingInUpgradeWindow _buildingctr = new ExpeditionBuildingInUpgradeWindow(building);
            }
        });
        
    }
    
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Cleared so that a failed build does not block later show() calls.
        showed = false;
    }

	/**
	 * Refreshes the info panel. infoLayout is fetched again on each tick and passed to the
	 * building's buildinginfo, and the work is handed to the activity's UI thread.
	 */
	private void update()
    {
        if(mBuilding==null)return;
      
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked again because the runnable runs later, on the UI thread.
                if(mBuilding==null)return;
                
                infoLayout = (LinearLayout)dialog().findViewById(R.id.infoLayout);
                mBuilding.buildinginfo(new BuildingWindowNew.TimeListener() {
					
					@Override
					public void timeIsOut() {
						// When the building's time runs out, the window closes only if the
						// tutorial is over; during the tutorial it stays open.
						if ( TutorialController.sharedController().isOver() ) {
							dialog().dismiss();
						}
					}
				},infoLayout);
            }
        };
        CCDirector.sharedDirector().getActivity().runOnUiThread(runnable);
    }
    
	@Override
	public void createLandScapeDialog() {

		mBuilding = mParams._building;
		
		dialog().setContentView(R.layout.building_view_new);

		final Button closeButton = (Button)dialog().findViewById(R.id.but_close);
	    closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				dialog().dismiss();
			}
		});

		// Every way of closing comes here, so the timer is stopped and the flag cleared no matter
		// which button caused the dismiss.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog1) {
				actionClose();
				discard();
			}
		});

		String name = mBuilding.name();
		ImageView imageBuilding = (ImageView)dialog().findViewById(R.id.image);
		TextView caption = (TextView)dialog().findViewById(R.id.title);
		// The building name serves both as the string id for the title and as the key for the icon
		// lookup below.
		caption.setText(Game.getStringById(name));
		
		RelativeLayout allLayout = (RelativeLayout)dialog().findViewById(R.id.all_layout);
		// Keeps the existing left, top and right padding and sets the bottom padding to 31 density
		// units. For example, at a density of 2.0 it becomes 62 pixels.
		allLayout.setPadding(allLayout.getPaddingLeft(), allLayout.getPaddingTop(), allLayout.getPaddingRight(), (int)(31.0*density));
		
		// A single worker thread runs the task right away and then every 1000 ms. Each run posts
		// update() to the OpenGL view rather than touching views from the worker thread.
		mTimer = new ScheduledThreadPoolExecutor(1);
	    mTimer.scheduleAtFixedRate(new TimerTask() {
	        public void run() {
	            CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
	                public void run() {
	                    update();
	                }
	            });
	        }
	    },0,1000, TimeUnit.MILLISECONDS);
		

		// The icon is decoded only when iconName() is non-null, but it is looked up by name. A
		// decode failure is printed and the image view keeps its layout default.
		if (mBuilding.iconName() != null) {
            try {
                imageBuilding.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(name)));
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }

		actions = (LinearLayout)dialog().findViewById(R.id.actions_layout);
		
		// The action buttons are built before the dialog is shown.
		buildContextMenu(actions);

		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog1) {
                RelativeLayout txt = (RelativeLayout)dialog().findViewById(R.id.info_text_image_layout );
                ImageView lineImage = (ImageView)dialog().findViewById(R.id.imageView2);

                // At show time, the divider image takes the current height of the info text
                // layout; after that, appear() is called.
                lineImage.getLayoutParams().height = txt.getHeight();

				appear();
			}
		});
		dialog().show();
	}

    private void constaractInfo() {
    }
	
	/**
	 * The three prices are formatted up front. Each value in itemsList selects both an entry in
	 * itemInfos and a slot in the per-item arrays, and only the first itemsCount entries are
	 * inflated.
	 */
	private void buildWithItems(int[] itemsList, int itemsCount,LinearLayout layout)
	{
		String instantPrice = AndroidHelpers.formatNumberWithComas2(mBuilding.instantFinishCost());
		String speedup1Price = AndroidHelpers.formatNumberWithComas2(mBuilding.speedup1Cost());
		String speedup5Price = AndroidHelpers.formatNumberWithComas2(mBuilding.speedup5Cost());
		
		class ItemActionInfo
		{
			public int buttonImage;
			public int captionText;
			public String priceText;
			public int priceTextImage;
			public View.OnClickListener action;

            public ItemActionInfo(int buttonImage, int captionText,
                                  String priceText, int priceTextImage, View.OnClickListener action) {
                this.buttonImage = buttonImage;
                this.captionText = captionText;
                this.priceText = priceText;
                this.priceTextImage = priceTextImage;
                this.action = action;
            }
        };

		// Each listener first dismisses the dialog and then queues its speed-up on the OpenGL
		// view's render thread through queueEvent, so the controller call runs there rather than
		// on the UI thread.
		ItemActionInfo[] itemInfos = {
				new ItemActionInfo(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, instantPrice, R.drawable.piastr_small,  
                        new View.OnClickListener() 
                        {
                            public void onClick(View v) 
                            {
                                dialog().dismiss();
                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        actionSpeedupInstant();
                                    }
                                });
                            }
                        }
            ),
				new ItemActionInfo(R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint, speedup1Price, R.drawable.dollars_small,    
                        new View.OnClickListener() {
                            public void onClick(View v) 
                            {
                                dialog().dismiss();
                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        actionSpeedup1();
                                    }
                                });
                            }
                        }
            ),
				new ItemActionInfo(R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint, speedup5Price, R.drawable.dollars_small, 
                        new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                dialog().dismiss();
                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        actionSpeedup5();
                                    }
                                });
                            }
                        }
            )
		};
		
		LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity()
	        	   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		
	    for (int i=0;i<itemsCount;i++)
	    {
	    	//при каждом прохождении цикла берем соответствующий информационный узел
	    	int item = itemsList[i];
	    	ItemActionInfo actionInfo = itemInfos[item];
	    	
	    	//инфлейтим новый итем
	    	View view = inflater.inflate(R.layout.building_view_action, layout, false);
	    	// Inflated with attachToRoot false and then added explicitly, so the row keeps the
	    	// layout params of its parent.
	    	layout.addView(view);
	    	
	    	//берем кнопку и другие элементы интерфейса в полученном инфлейтом итеме,
	        //связываем их с соответствующим узлом
	        Button button = (Button)view.findViewById(R.id.actionImage);           
	        button.setBackgroundResource(actionInfo.buttonImage);
	        button.setOnClickListener(actionInfo.action);
	        _items[item] = button;

	        TextView actionText = (TextView) view.findViewById(R.id.actionText);
	        actionText.setText(actionInfo.captionText);
	        _labels[item] = actionText;

	        ImageView priceImage = (ImageView)view.findViewById(R.id.priceImage);
	        // A value of -1 means the item has no currency icon, and the icon view is removed from
	        // the layout.
	        if (actionInfo.priceTextImage != -1)
	        {
	        	priceImage.setVisibility(View.VISIBLE);
	        	priceImage.setBackgroundResource(actionInfo.priceTextImage);
	        }
	        else
	        {
	        	priceImage.setVisibility(View.GONE);
	        }
	        _priceImage[item] = priceImage;

	        TextView actionTextPrice = (TextView) view.findViewById(R.id.actionTextPrice);
	        
	        // An empty price string hides the price label. priceText must not be null here.
	        if (actionInfo.priceText.equals(""))
        	{
        		actionTextPrice.setVisibility(View.GONE);
        	}
        	else
        	{
        		actionTextPrice.setVisibility(View.VISIBLE);
        		actionTextPrice.setText(actionInfo.priceText);
        	}
	        _priceText[item] = actionTextPrice; 

	        //если нужно корректируем размер родителя кнопки
	        if ((actionInfo.priceTextImage == -1) && (actionInfo.priceText.equals("")))
	        {
	        	RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottomLayout);
	        	RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
	        	params.setMargins(0, 2, 0, 0);
	        	params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
	        	params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
	        	bottomLayout.setLayoutParams(params);
	        }
	    }
	}
	
	/**
	 * Config 0 builds only the instant speed-up. Configs 1 to 3 build nothing. Any other value
	 * leaves itemsList null with a count of 0, so the loop never reads it.
	 */
	private void buildForConfig(int i, LinearLayout layout)
	{
    	int[] itemsList = null;
    	int itemsCount = 0;
    	switch (i) {
    		case 0:
    	    	itemsList = new int[] {
    	    			ITEM_SPEEDUP_INSTANT};
    	    	itemsCount = 1;
    			break;
    		case 1:
    	    	itemsList = new int[] {};
    	    	itemsCount = 0;
    			break;
    		case 2:
    	    	itemsList = new int[] {};
    	    	itemsCount = 0;
    			break;
    		case 3:
    	    	itemsList = new int[] {};
    	    	itemsCount = 0;
    			break;

    	    default:
    		    break;
    	}
    	
    	buildWithItems(itemsList, itemsCount,layout);
	}

	private void buildContextMenu(LinearLayout layout)
	{      
	    // States 1, 4 and 7 map to config 0; states 2 and 8 map to 1; state 5 maps to 3; every
	    // other state keeps the default of 2. For example, state 4 gives config 0 and therefore
	    // shows the instant button, while state 3 gives config 2 and shows no actions.
	    int state = mBuilding.state(); 
	    int test = 2;
	    switch (state) {
	    	case 1:
			case 4:
			case 7:
	        	test = 0;
		        break;
		        
	    	case 2:
	    	case 8:
	    		test = 1;
		        break;
		        
	    	case 5:
	    		test = 3;
		        break;

	        default:
	        	break;
	    }
	    
	    buildForConfig(test,layout);
	    
	    // The button exists only for config 0. It is hidden when the controller reports that the
	    // building cannot be sped up.
	    if (_items[ITEM_SPEEDUP_INSTANT] != null) 
	    {
		    setItem(ITEM_SPEEDUP_INSTANT, ServiceLocator.getMap().getController().canSpeedupBuilding(mBuilding));
	    }	
	}
	
	private void actionSpeedupInstant() {
		if (mBuilding == null)
			return;
		
		SoundSystem.playSound(R.raw.mouse_click);
		ServiceLocator.getMap().getController().speedupInstantBuilding(mBuilding);
	}

	private void actionSpeedup1() {
		if (mBuilding == null)
			return;

		SoundSystem.playSound(R.raw.mouse_click);
		ServiceLocator.getMap().getController().speedup1Building(mBuilding);
	}

	private void actionSpeedup5() {
		if (mBuilding == null)
			return;
		
		SoundSystem.playSound(R.raw.mouse_click);
		ServiceLocator.getMap().getController().speedup5Building(mBuilding);
	}

	/**
	 * Passing false hides the button's direct parent view. Passing true changes nothing, so this
	 * never makes a hidden item visible again.
	 */
	private void setItem(int item, boolean visible) {
		if (!visible) {
			View view = (View) _items[item].getParent();  
			view.setVisibility(View.GONE);
		}
	}

	public static TextView constructTextView(String text, String color,
			boolean bold) {
		// Convenience form that uses a text size of 14.
		return constaractTextView(text, color, bold, 14);
	}

	/**
	 * Builds a TextView on the application context. Color.parseColor throws
	 * IllegalArgumentException for a color string it cannot parse. Bottom padding is 4 scaled by
	 * Constants.DENSITY.
	 */
	public static TextView constaractTextView(String text, String color,
			boolean bold, int textSize) {
		Context context = CCDirector.sharedDirector().getActivity()
				.getApplicationContext();

		TextView textView = new TextView(context);

		textView.setText(text);
		textView.setTextColor(Color.parseColor(color));
        if(bold)
        {
            textView.setTypeface(null, Typeface.BOLD);
        }
		
		textView.setTextSize(textSize);
		textView.setPadding(0, 0, 0, (int)(4*Constants.DENSITY));

		return textView;
	}
	
	private void actionClose()
	{
        if(mTimer!=null)
        {
        	// shutdownNow stops future ticks. Setting the field to null makes a second call skip
        	// this block.
        	mTimer.shutdownNow();
            mTimer = null;
        }

		showed= false;
	}

}
