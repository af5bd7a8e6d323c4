/*
 * Static Android helpers: a short toast, a hexadecimal-to-decimal string conversion of any length,
 * and a timed screen wake lock gated on the WAKE_LOCK permission. HexToDec builds the decimal
 * digits least significant first, then reverseArray and byteArrayToDecString turn them into text.
 * SafeHexToDec wraps HexToDec so that bad input returns a fixed message instead of throwing.
 */
package uk.d2.arcbluemobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Util {
    static void makeToast(Context context, String msg) {
    	Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Holds the value as base-10 digits, least significant first, so input of any length cannot
     * overflow. Each hex digit multiplies the stored number by 16 and adds itself, carrying
     * upward. For "1F", '1' gives [1]; then 'F' gives 15+1*16=31, which stores 1 and carries 3,
     * giving [1,3], reversed to "31". Leading zeros add no digits, so "00" gives "".
     */
    static String HexToDec(String content) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < content.length(); i++) {
			// A character that is not a hex digit makes parseInt throw NumberFormatException, and
			// SafeHexToDec is the caller that catches it.
			int carry = Integer.parseInt("" + content.charAt(i), 16);
			for (int j = 0; j < list.size(); j++) {
				carry += list.get(j) * 16;
				list.set(j, carry % 10);
				carry /= 10;
			}
			while (carry > 0) {
				list.add(carry % 10);
				carry /= 10;
			}
		}

	    int[] digits = new int[list.size()];
	    for(int i=0; i<list.size(); ++i)
	    {
	    	digits[i] = list.get(i);
	    }
	    digits = reverseArray(digits);
	    return byteArrayToDecString(digits);
	}
    
	/**
	 * Any exception, including one from a null argument, becomes the fixed message, which callers
	 * can only tell apart from digits by its text.
	 */
	static String SafeHexToDec(String HexString) {
		String DecStr = "";
		try {
			DecStr = HexToDec(HexString);
		} catch (Exception e) {
			DecStr = "Could not parse card format";
		}
		return DecStr;
	}
	
    private static String byteArrayToDecString(int[] digits) {
    	String s = "";
    	for(int i=0; i< digits.length; i++){
    		s += digits[i];
    	}
    	return s;
    }
    
    /**
     * Reverses the array in place and returns the same array.
     */
    private static int[] reverseArray(int[] array) {
        for (int i = 0; i < array.length/2; i++) {
          int temp = array[i];
          array[i] = array[array.length - i - 1];
          array[array.length - i - 1] = temp;
        }
        return array;

    }
    
    @SuppressWarnings("deprecation")
	private static void acquireCpuAndWakeupScreen(Context context) {
    	
    	// Nothing happens unless WAKE_LOCK is granted to this app or to its calling process.
    	if (checkCPUlockPermission(context)) {
    		PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen and CPU on, ACQUIRE_CAUSES_WAKEUP turns the screen
            // on when the lock is acquired, and ON_AFTER_RELEASE keeps it lit briefly afterwards.
            // The timed acquire releases itself, so no release call follows.
            PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.stid:wakeLock");
	        /*
	         * NOTE: This will hold wake lock for 10 seconds to make sure the device 
	         * does not go to sleep in the meantime.
	         */
            wl.acquire(10000);
        }
    }
    
    private static boolean checkCPUlockPermission(Context context) {
    	if (context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED){
    		return true;
    	} else {
    		return false;
    	}
    }
}
