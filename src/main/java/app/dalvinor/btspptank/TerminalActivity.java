/*
 * Drives a Bluetooth serial link to a remote device from one screen: buttons and seek bars send
 * short text commands, and every received message is logged in a scrolling text view. onCreate
 * builds the BluetoothSPP object and its listeners, then onStart either asks the user to turn
 * Bluetooth on or starts the service and calls setup, and onActivityResult completes either path.
 * The aiMode flag is shared by all handlers: while it is set, seek bar moves send nothing and
 * incoming "L:"/"R:" reports move the throttle bars instead. The connection listener swaps the
 * saved menu between connect and disconnect items.
 */
package app.dalvinor.btspptank;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dalvinor.bluetotohspp.library.BluetoothSPP;
import app.dalvinor.bluetotohspp.library.DeviceList;

public class TerminalActivity extends Activity {
	
   TextView textRead,textStatus;
   EditText etMessage;
   ScrollView scrollView;
   Menu menu;
   /**
    * Last throttle values, set either by the user's seek bar moves or by values parsed from device
    * reports.
    */
   int throttleLeftValue,throttleRightValue;
   /**
    * Set only by the AI mode button; cleared by setup, Halt, Run and by releasing any seek bar.
    */
   boolean aiMode;

   BluetoothSPP bt;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);       
       setContentView(R.layout.activity_terminal);
       
       Log.i("Check","onCreate");
       
       textRead    = (TextView) findViewById(R.id.textRead);
       textStatus  = (TextView) findViewById(R.id.textStatus);
       etMessage   = (EditText) findViewById(R.id.etMessage);
       scrollView  = (ScrollView) findViewById(R.id.scrollView1);
       
       bt = new BluetoothSPP(this);       
       // finish only schedules the end of the activity, so the listener registration below still
       // runs.
       if(!bt.isBluetoothAvailable()) {
			Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
			finish();
		}
       bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
			public void onDataReceived(byte[] data, String message) {
				LogData(message);
			}
		});        
       bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
			public void onDeviceDisconnected() {
				textStatus.setText("Status : Not connect");
				// Uses the menu saved in onCreateOptionsMenu; clearing first keeps the two menus
				// from stacking their items.
				menu.clear();
				getMenuInflater().inflate(R.menu.menu_connection, menu);
				textRead.setText("");
			}
			public void onDeviceConnectionFailed() {
				textStatus.setText("Status : Connection failed");
				textRead.setText("");
			}
			public void onDeviceConnected(String name, String address) {
				textStatus.setText("Status : Connected to " + name);
				menu.clear();
				getMenuInflater().inflate(R.menu.menu_disconnection, menu);
				textRead.setText("");			
			}
		});    
    }  

	/**
	 * Parses throttle reports when in AI mode, appends the text to the log view and scrolls it to
	 * the bottom; button handlers also call it to echo their own requests.
	 */
	public void LogData(CharSequence t) {
		  String text = t.toString();
		  
		  int lPos = text.indexOf("L: ");
		  int rPos = text.indexOf("R: ");
		  	  		 
		  // In AI mode the device reports its throttles as "L: <value> R: <value>"; mirror them on the seek bars
		  if((lPos != -1) && (rPos != -1) && aiMode)		  
		  {
			  String[] paramsArray;
			  String lThrottleStr="";
			  String rThrottleStr="";
			  
			  // For example "L: 40 R: 60" splits into "L:", "40", "R:", "60"; the token after each
			  // label is taken and ++i skips it, giving 40 and 60. A label that is the last token
			  // leaves its string empty, so that bar is left alone.
			  paramsArray = text.split(" ");
			  if(paramsArray.length > 0) {
				  for(int i=0;i<paramsArray.length;i++) {
					  if(paramsArray[i].equalsIgnoreCase("L:")) {
						  if(i < (paramsArray.length-1)) lThrottleStr = paramsArray[++i];						  
					  } 
					  else if(paramsArray[i].equalsIgnoreCase("R:")) {
						  if(i < (paramsArray.length-1)) rThrottleStr = paramsArray[++i];						  
					  } 
				}							
			}	
			if (lThrottleStr.length() > 0) {
				// The token must be a plain integer, otherwise parseInt throws
				// NumberFormatException.
				throttleLeftValue = Integer.parseInt(lThrottleStr);
				SeekBar seekBar = (SeekBar) findViewById(R.id.throttleLeft);
				// This fires the bar's change listener, but aiMode is set here, so the value is
				// not sent back to the device.
				seekBar.setProgress(throttleLeftValue);
			} 
			if (rThrottleStr.length() > 0) {
				throttleRightValue = Integer.parseInt(rThrottleStr);
				SeekBar seekBar = (SeekBar) findViewById(R.id.throttleRight);
				seekBar.setProgress(throttleRightValue);
			}
		}    		  
		  
       CharSequence curText = textRead.getText();
       // Keeps only the last 1024 characters; with 1500 characters, characters 476 to 1499 remain
       // before the new line is appended.
       if(curText.length() > 1024) {
           curText = curText.subSequence(curText.length()-1024, curText.length());
           textRead.setText(curText);
       }
       textRead.append(t + "\n");
       
		// Posting defers the scroll until the appended text has been laid out, so the view reaches
		// the real bottom.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
    }

    public boolean onCreateOptionsMenu(Menu menu) {
    	// Saved so the connection listener can later replace these items.
    	this.menu = menu;
	    getMenuInflater().inflate(R.menu.menu_connection, menu);
	    return true;
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_device_connect) {
        	bt.setDeviceTarget(false);
        	// An existing link is dropped before the user picks a new device.
        	if(bt.getServiceState() == BluetoothSPP.STATE_CONNECTED)
        		bt.disconnect();
        	Intent intent = new Intent(getApplicationContext(), DeviceList.class);
			// The picked device comes back in onActivityResult under the same request code.
			startActivityForResult(intent, 384);
        }
        else if (id == R.id.menu_disconnect) {
        	if(bt.getServiceState() == BluetoothSPP.STATE_CONNECTED) bt.disconnect();
        }
        return super.onOptionsItemSelected(item);        
    }

    public void onDestroy() {
        super.onDestroy();
        bt.stopService();
    }

    public void onStart() {
        super.onStart();
        if(!bt.isBluetoothEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 385);
		} else {
			// setup runs only when the service is not yet available, so a later onStart does not
			// register the handlers again.
			if(!bt.isServiceAvailable()) {
				bt.setupService();
				bt.startService(true);
				setup();
			}
		}      
    }
    
	/**
	 * Wires every control to a send call; it expects the service to have been started just before,
	 * and starts with AI mode off.
	 */
	public void setup() {	
		aiMode = false;
			
		Button btnSend = (Button) findViewById(R.id.btnSend);	    
	    Button btnHello = (Button) findViewById(R.id.btnHello);
	    Button btnAIMode = (Button) findViewById(R.id.btnAIMode);
	    Button btnRun = (Button) findViewById(R.id.btnRun);
	    Button btnHalt = (Button) findViewById(R.id.btnHalt);
	    final SeekBar throttleLeft = (SeekBar) findViewById(R.id.throttleLeft);
	    final SeekBar throttleRight = (SeekBar) findViewById(R.id.throttleRight);
	    final SeekBar servoControl = (SeekBar) findViewById(R.id.servoControl);
	    
	    btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(etMessage.getText().length() != 0) {
					bt.send(etMessage.getText().toString(), true);
					etMessage.setText("");
				}
		}});

	    btnHello.setOnClickListener(new View.OnClickListener() {
	  			public void onClick(View view) {
	  				bt.send("STATUS", true);
	  				LogData("Request STATUS");
	  	}});	    
	    
	    btnHalt.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View view) {
	  			aiMode = false;
	  			bt.send("HALT", true);
	  			LogData("Request HALT");
	  			
	  			// aiMode is already false, so each bar that moves to 50 here also sends its own
	  			// command, such as "L50".
	  			throttleLeft.setProgress(50);
				throttleRight.setProgress(50);
				servoControl.setProgress(50);
  	    }});
	    
	    btnRun.setOnClickListener(new View.OnClickListener() {
	  			public void onClick(View view) {
		  			aiMode = false;
		  			bt.send("RUN", true);
		  			LogData("Request RUN");
	      	    }});
	    
	    btnAIMode.setOnClickListener(new View.OnClickListener() {
	  			public void onClick(View view) {
	  				aiMode = true;
	  				bt.send("AIMODE", true);
	  				LogData("Request AIMODE");
	  	}});	     	    
	    
	    throttleLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every progress step sends one command, for example "L37"; in AI mode the move
				// only changes the bar.
				if(!aiMode) {
					throttleLeftValue = progress;
					bt.send("L"+throttleLeftValue, true);						
					LogData("Request L"+throttleLeftValue);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Letting go of a bar leaves AI mode, so later moves send commands again.
				aiMode = false;
			}
		});

	    throttleRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!aiMode) {
					throttleRightValue = progress;
					bt.send("R"+throttleRightValue, true);
					LogData("Request R"+throttleRightValue);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				aiMode = false;
			}
		});
	    
		servoControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!aiMode) {
					// Unlike the throttles, the servo value is sent as "S" plus progress and not
					// kept in a field.
					bt.send("S" + progress, true);
					LogData("Request S" + progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				aiMode = false;
			}
		});
		
    }
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 384: device picked from DeviceList, 385: Bluetooth enable request
		if(requestCode == 384) {
			if(resultCode == Activity.RESULT_OK)
				bt.connect(data);
		} else if(requestCode == 385) {
			// Same start sequence as onStart once the user has turned Bluetooth on.
			if(resultCode == Activity.RESULT_OK) {
				bt.setupService();
				bt.startService(true);
				setup();
			} else {
				Toast.makeText(getApplicationContext(), "Bluetooth was not enabled.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

}
