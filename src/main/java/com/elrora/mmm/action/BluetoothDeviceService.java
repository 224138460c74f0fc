package com.elrora.mmm.action;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.elrora.data.DeviceInterfaceType;
import com.elrora.data.DeviceType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.DeviceBloodGlucoseRecordDataHolder;
import com.elrora.data.dataholders.DeviceBloodPressureRecordDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.util.AcceptThread;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.connection.util.ConnectionManager;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.exception.commu.CommunicationTimeoutException;
import com.taidoc.pclinklibrary.exception.meter.ExceedRetryTimesException;
import com.taidoc.pclinklibrary.meter.AbstractMeter;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.taidoc.pclinklibrary.meter.record.BloodPressureRecord;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class handles the bluetooth communication with the blood glucose meter
 * who knows, it might handle other devices in the future
 *
 */
public class BluetoothDeviceService extends Service{

	// actions
	public static final String BT_CONNECTED_ACTION = "com.elrora.mmm.action.ConnectService.BT_CONNECTED_ACTION";
	public static final String BT_INFO_ACTION = "com.elrora.mmm.action.ConnectService.BT_INFO_ACTION";
	public static final String BT_DOWNLOAD_DONE_ACTION = "com.elrora.mmm.action.ConnectService.BT_DOWNLOAD_DONE_ACTION";
	public static final String BT_INFO_MESSAGE = "com.elrora.mmm.action.ConnectService.BT_INFO_MESSAGE";

	public static final String BT_COMMUNICATION_TIMEOUT_ACTION = "com.elrora.mmm.action.ConnectService.BT_COMMUNICATION_TIMEOUT_ACTION";
	public static final String BT_EXCEED_RETRY_TIMES_ACTION = "com.elrora.mmm.action.ConnectService.BT_EXCEED_RETRY_TIMES_ACTION";
	public static final String BT_UNKNOWN_ERROR_ACTION = "com.elrora.mmm.action.ConnectService.BT_UNKNOWN_ERROR_ACTION";

	// device
	private static BluetoothDevice device = null;
	
	// Intent-filters
	private IntentFilter intentFilter;

	// timer
	private Timer timer;
	private Handler handler;

	// Listen Thread
	private AcceptThread mAcceptThread;

	// Interval used to try to re-establish the server socket connection if it is interrupted or lost.
	private static final long UPDATE_INTERVAL = 2000;
	
	// Used in sending handler message to trigger a listening for a new connection
	private static final int RESTART_REQUEST = 12345;

	// Set once the service has been destroyed
	private volatile boolean destroyed = false;
	
	// Need to override in this method
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
		// We need an object to periodically check the status of the server socket connection
		// and re-establish it if it has been interrupted or is not currently listening.
		handler = new Handler(){
			// Overridden handleMessage
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// just waiting for  a restart request
				if (msg.what == RESTART_REQUEST && !destroyed) {
					startTimer(0);
				}
				// Time to read data from a bluetooth glucose meter
				if (msg.what == 19) {
					// a connection is established. Reading data from meter is about to begin
					// pause the bluetooth connection service
					MMMNotificationManager.PAUSE = true;
					stopTimer();
					Thread btt = new Thread(new Runnable(){
						
						@Override
						public void run() {
							String actionCode = BT_DOWNLOAD_DONE_ACTION;
							try {
								connect2();
							} catch (CommunicationTimeoutException ce) {
								actionCode = BT_COMMUNICATION_TIMEOUT_ACTION;
								ce.printStackTrace();
							} catch(ExceedRetryTimesException re){
								actionCode = BT_EXCEED_RETRY_TIMES_ACTION;
								re.printStackTrace();
							} catch (Exception e) {
								actionCode = BT_UNKNOWN_ERROR_ACTION;
								e.printStackTrace();
							} finally{
								Intent bcIntent = new Intent();
								bcIntent.setAction(actionCode);
								getBaseContext().sendBroadcast(bcIntent);
								handler.sendEmptyMessage(RESTART_REQUEST);
							}
						}						
					});
					btt.start();
				}
			}
		};


		// register for bluetooth state changes
		intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothIntentReceiver, intentFilter);
	}
	
	public static void  setDevice(BluetoothDevice device){
		BluetoothDeviceService.device = device;		
	}


	// Need to override in this method
	@Override
	public void onDestroy() {
		destroyed = true;
		// stop listening for bluetooth state changes
		unregisterReceiver(bluetoothIntentReceiver);
		// stop the timer
		stopTimer();
		// close listen thread if active
		if (mAcceptThread != null && mAcceptThread.isAlive()) {
			mAcceptThread.cancel();
		}
	}
	// Need to override in this method
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startTimer(UPDATE_INTERVAL);

		//Set sticky delivery so service gets restarted if it crashes
		return START_STICKY;
	}

	/**
	 * Starts the repeated timer task, which checks the status of the listening thread
	 * return from a possible bluetooth connect.
	 * @param startDelay
	 */
	private void startTimer(long startDelay) {
		stopTimer();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				startListening();
			}
		}, startDelay, UPDATE_INTERVAL);
	}

	/**
	 * Stop the timer
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * This will listen for bluetooth state changes, kill any listening threads (if they exist) when the event is a shutdown
	 */
	private final BroadcastReceiver bluetoothIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int state = 0;
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				// see which state event was received
				state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if(state == BluetoothAdapter.STATE_OFF){
					if (mAcceptThread != null && mAcceptThread.isAlive()) {
						mAcceptThread.cancel();
					}
				}
			}
		}
	};

	/**
	 * Called from the timer-task every UPDATE_INTERVALL milliseconds
	 * (see startTimer() and stopTimer()). Handles starting the AcceptThread
	 * when bluetooth is enabled and no listening thread is running.
	 */
	private void startListening() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// if we have bluetooth running
		if(btAdapter.isEnabled()) {
			if (mAcceptThread == null || !mAcceptThread.isAlive()) {
				// we need to get the thread to the right status
				MMMNotificationManager.PAUSE = false;
				// fire up the listener thread
				mAcceptThread = new AcceptThread(btAdapter, handler);
				mAcceptThread.start();
			}
		}
	}

	/**
	 * Connect to BT Device, fetch and save data
	 */

	private  void connect2(){

		if(device!=null){
			BluetoothAdapter btAdapter = BluetoothUtil.getBluetoothAdapter();
			String deviceAddress;
			AndroidBluetoothConnection connection = null;
			deviceAddress = device.getAddress();
			if(!btAdapter.isEnabled()){
				BluetoothUtil.turnOnBlutoothModule();
			}

			if(connection==null){
				connection = ConnectionManager.createAndroidBluetoothConnection();
			}
			if(connection.getState() != AndroidBluetoothConnection.STATE_CONNECTED){
				BluetoothUtil.getPairedDevice(deviceAddress);
				connection.connect(device);

				long startConnectTime = System.currentTimeMillis();
				long conntectTime;
				while(connection.getState() != AndroidBluetoothConnection.STATE_CONNECTED){
					conntectTime = System.currentTimeMillis();
					if (conntectTime - startConnectTime > 10000) {
						connection.disconnect();
						throw new CommunicationTimeoutException();
					}
				}
			}



			Intent bcIntent = new Intent();
			Context context = getBaseContext();
			// we are connected
			bcIntent.setAction(BT_CONNECTED_ACTION);
			context.sendBroadcast(bcIntent);
			// info on connection
			bcIntent = new Intent();
			bcIntent.setAction(BT_INFO_ACTION);
			bcIntent.putExtra(BT_INFO_MESSAGE, getResources().getString(R.string.bluetooth_connected));
			context.sendBroadcast(bcIntent);
			try {
				// identify device
				AbstractMeter meter = MeterManager.detectConnectedMeter(connection);
				Date nowTime = new Date();
				meter.setSystemClock(nowTime);
				String serialNumber = meter.getSerialNumberRecord().getSerialNumber();
				meter.getSystemClock();
				storeMeter(serialNumber, deviceAddress);

				// how many records are there
				int records = meter.getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User.CurrentUser).getStorageNumber();
				List<DeviceBloodPressureRecordDataHolder> bpRecordList = new ArrayList<DeviceBloodPressureRecordDataHolder>(records>0?records:1);
				List<DeviceBloodGlucoseRecordDataHolder> bgRecordList = new ArrayList<DeviceBloodGlucoseRecordDataHolder>(records>0?records:1);
				// we now get the data pointers and data
				// read for this user
				this.readRecords(meter, records, bpRecordList, bgRecordList);

				// save data
				int nbrBpRecordPointers = 0;
				int nbrBgRecordPointers = 0;
				if(bpRecordList.size()>0||bgRecordList.size()>0){
					PatientDBHelper dbh = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
					if(bpRecordList.size()>0){
						List<String> bpresultlist = dbh.insertDeviceBpRecords(bpRecordList, deviceAddress);
						nbrBpRecordPointers = bpresultlist.size();
					}

					if(bgRecordList.size()>0){
						List<String> bgresultlist = dbh.insertDeviceBgRecords(bgRecordList, deviceAddress);
						nbrBgRecordPointers = bgresultlist.size();
					}
				}

				if(nbrBpRecordPointers == bpRecordList.size()*3 &&
						nbrBgRecordPointers == bgRecordList.size()){
					// if saved, delete records from meter
					meter.clearMeasureRecords(PCLinkLibraryEnum.User.CurrentUser);
				}

				// close and possibly turn off bt
				meter.turnOffMeterOrBluetooth(0);
			} catch (RuntimeException e) {
				connection.disconnect();
				throw e;
			}
		}
	}

	/**
	 * We now try to store a new connected meter
	 * @param serialNumber
	 * @param deviceAddress
	 */
	private void storeMeter(String serialNumber, String deviceAddress) {
		PatientDBHelper dbh = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
		dbh.insertDevice(DeviceInterfaceType.BlueTooth, DeviceType.BloodGlucoseMeter, serialNumber, deviceAddress);
	}

	/**
	 * Reads the stored records from the meter into the given lists
	 * @param records
	 */
	private void readRecords(AbstractMeter meter, int records, List<DeviceBloodPressureRecordDataHolder> bpRecordList, List<DeviceBloodGlucoseRecordDataHolder> bgRecordList) {
		Intent bcIntent;

		String transferText = getResources().getString(R.string.bluetooth_transfer);
		bcIntent = new Intent();
		Context context = getBaseContext();
		bpRecordList.clear();
		bgRecordList.clear();
		// read
		for (int recordIndex = 0; recordIndex < records; recordIndex++) {

			// give info on transfer
			bcIntent = new Intent();
			bcIntent.setAction(BT_INFO_ACTION);
			bcIntent.putExtra(BT_INFO_MESSAGE, (transferText + String.format(" %d / %d", (recordIndex+1), records)));
			context.sendBroadcast(bcIntent);

			// read currentRecord
			AbstractRecord currentRecord = meter.getStorageDataRecord(recordIndex, PCLinkLibraryEnum.User.CurrentUser);
			BloodPressureRecord bloodPressureRecord = null;
			BloodGlucoseRecord bloodGlucoseRecord = null;
			if(currentRecord instanceof BloodPressureRecord){
				bloodPressureRecord = (BloodPressureRecord) currentRecord;
				bpRecordList.add(new DeviceBloodPressureRecordDataHolder(bloodPressureRecord.getMeasureTime(), bloodPressureRecord.isAvg(), bloodPressureRecord.getDiastolicValue(), bloodPressureRecord.getSystolicValue(), bloodPressureRecord.getPulseValue()));
			}
			if(currentRecord instanceof BloodGlucoseRecord){
				bloodGlucoseRecord = (BloodGlucoseRecord) currentRecord;
				DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType bloodGlucoseType = null;
				switch (bloodGlucoseRecord.getType()) {
				case General:
					bloodGlucoseType = DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.NonSpecefied;
					bgRecordList.add(new DeviceBloodGlucoseRecordDataHolder(bloodGlucoseRecord.getMeasureTime(), bloodGlucoseType, bloodGlucoseRecord.getGlucoseValue()));
					break;
				case AC:
					bloodGlucoseType = DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.Fasting;
					bgRecordList.add(new DeviceBloodGlucoseRecordDataHolder(bloodGlucoseRecord.getMeasureTime(), bloodGlucoseType, bloodGlucoseRecord.getGlucoseValue()));
					break;
				case PC:
					bloodGlucoseType = DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.PostPrandial;
					bgRecordList.add(new DeviceBloodGlucoseRecordDataHolder(bloodGlucoseRecord.getMeasureTime(), bloodGlucoseType, bloodGlucoseRecord.getGlucoseValue()));
					break;
				default:
					break;
				}
			}

		}
	}
}
