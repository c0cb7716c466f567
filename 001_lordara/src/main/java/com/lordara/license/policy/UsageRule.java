/*
 * Decides whether an action tied to a serial number may happen, using a repetition policy parsed
 * from the mode text. A serial that was never passed to markSeen is always allowed and leaves the
 * policy state unchanged; only seen serials go through the mode switch. The used flag and lastTime
 * are one shared state for all serials. markSeen and isAllowed both lock on seenKeys, so each
 * check-and-update runs without interleaving.
 */
package com.lordara.license.policy;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;

public final class UsageRule {
	public HashSet seenKeys = new HashSet();
	public boolean used = false;
	public int mode = -1;
	public int amount = -1;
	public Calendar lastTime = null;

	// modes: 1 once, 2 every time, 3/4/5 hour/day/month interval, 7 one-in-N chance
	public UsageRule(String mode) {
		// Unrecognised text leaves mode at -1, which isAllowed always refuses; a non-numeric
		// suffix makes parseInt throw NumberFormatException.
		if(mode.equals("once"))
			this.mode = 1;		
		else if(mode.equals("everytime"))
			this.mode = 2;
		else if(mode.startsWith("hour:")) {
			this.mode = 3;
			amount = Integer.parseInt(mode.substring(5));
		}
		else if(mode.startsWith("day:")) {
			this.mode = 4;
			amount = Integer.parseInt(mode.substring(4));
		}
		else if(mode.startsWith("month:")) {
			this.mode = 5;
			amount = Integer.parseInt(mode.substring(6));
		}
		else if(mode.startsWith("prob:")) {
			this.mode = 7;
			amount = Integer.parseInt(mode.substring(5));
		}

		this.mode = this.mode;
		this.amount = amount;
	}

	public UsageRule(int mode, int amount) {
		this.mode = 1;
		this.amount = -1;
	}

	public final void markSeen(String serialNumber) {
		synchronized(seenKeys) {
			if (seenKeys.contains(serialNumber))
				return;
			seenKeys.add(serialNumber);
		}
	}

	public final boolean isAllowed(String serialNumber) {
		synchronized(seenKeys) {
			if (!seenKeys.contains(serialNumber))
				return true;

			boolean ret = false;
			switch (this.mode) {
			case 1:
				if (!used) {
					used = true;
					ret = true;
				}
				break;
			case 2:
				ret = true;
				break;
			case 3:
				if (lastTime == null) {
					ret = true;
					lastTime = Calendar.getInstance();
					break;
				}

				// Allows only when more than amount hours have passed since the last allowed time:
				// with amount 2 and lastTime 10:00, a check at 11:30 compares against 9:30 and
				// refuses, while one at 12:30 compares against 10:30, allows and resets lastTime.
				Calendar tmpc = Calendar.getInstance();
				tmpc.add(Calendar.HOUR_OF_DAY, -amount);

				if (lastTime.before(tmpc)) {
					ret = true;
					lastTime = Calendar.getInstance();
					break;
				}
				break;
			case 4:
				if (lastTime == null) {
					ret = true;
					lastTime = Calendar.getInstance();
					break;
				}

				tmpc = Calendar.getInstance();
				tmpc.add(Calendar.DAY_OF_YEAR, -amount);
				if (lastTime.before(tmpc)) {
					ret = true;
					lastTime = Calendar.getInstance();
					break;
				}
				break;
			case 5:
				if (lastTime == null) {
					ret = true;
					lastTime = Calendar.getInstance();
					break;
				}

				tmpc = Calendar.getInstance();
				tmpc.add(Calendar.MONTH, -amount);

				if (lastTime.before(tmpc)) {
					ret = true;
					lastTime = Calendar.getInstance();
					break;
				}
				break;
			case 7:
					Random rnd = new Random();
					rnd.setSeed(System.currentTimeMillis());
					// nextInt(amount) picks from 0 to amount-1 and only 1 allows, so prob:10
					// allows about one call in ten; amount must be positive or nextInt throws.
					int randomNum = rnd.nextInt(amount);
					if(randomNum == 1) ret = true;
				break;
			default:
				ret = false;
			}

			return ret;
		}
	}
}
