/*
 * Shows in the workbench status line whether OpenOffice is running, as the icon and tooltip of one
 * contribution item. The constructor adds the item to the middle group and starts a daemon timer.
 * Each tick hands displayOOfficeStatus to the SWT UI thread through asyncExec, because widgets may
 * only be touched there. The oostatus flag holds the state last shown, so the item changes only
 * when the running state flips.
 */
package org.pelnetro.rcp.statusline;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;
import org.pelnetro.core.tools.OODaemonManager;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.tools.StatusLineContributionItem;

public class OpenOfficeStatus {

	private static final String       ITEM_ID       = "OpenOfficeStatus";
	final StatusLineContributionItem  oofficeStatus;
	boolean oostatus;
	// Starts on 3 seconds, then check every 10 seconds
	long delay=3;
	/**
	 * The constructor multiplies this by 10000 and delay by 1000, so the values 1 and 3 give a
	 * 10000 ms period after a 3000 ms start.
	 */
	long period=1;

	public OpenOfficeStatus(IStatusLineManager statusLine) {
		oofficeStatus=new StatusLineContributionItem( ITEM_ID, true, 16);
		displayOOfficeStatus(oofficeStatus);
		oofficeStatus.setText("OpenOffice");
        oofficeStatus.setVisible(true);
		statusLine.appendToGroup("MIDDLE_GROUP",oofficeStatus);
		oofficeStatus.setImage(GUIIcons.KO_ICON_IMAGE);
		// This resets whatever the first check set, so an OpenOffice already running at startup
		// gets its OK icon only on the first tick, 3 s later.
		oostatus=false;

		// Starts a display refresher
        OpenOfficeTimerTask oostatustimer = new OpenOfficeTimerTask();
        Timer timer = new Timer (true);
        timer.scheduleAtFixedRate(oostatustimer, delay*1000, period*10000);		
	}

	private void displayOOfficeStatus(StatusLineContributionItem mofficeStatus) {
		boolean isrunning=OODaemonManager.getInstance().isOpenOfficeRunning();
		// Status displayed only if we have not the latest
		if ((isrunning) && !oostatus) {
			mofficeStatus.setToolTipText("OpenOffice started");
			mofficeStatus.setImage(GUIIcons.OK_ICON_IMAGE);
			oostatus=true;
		}
		if ((!isrunning) && oostatus) {
			mofficeStatus.setToolTipText("OpenOffice not started");
			mofficeStatus.setImage(GUIIcons.KO_ICON_IMAGE);
			oostatus=false;
		}
		
	}

	class OpenOfficeTimerTask extends TimerTask {
		/**
		 * Update the OpenOffice status display at intervals defined by the timer.
		 */
		@Override
		public void run() {
			Display.getDefault().asyncExec(new Runnable(){

				@Override
				public void run() {
					displayOOfficeStatus(oofficeStatus);
				}});

		}
	}

}
