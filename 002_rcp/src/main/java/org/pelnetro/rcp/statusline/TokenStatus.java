/*
 * Shows in the status line's end group whether a PKCS#11 token keystore is loaded, through the
 * icon, tooltip and visibility of one contribution item. A daemon timer fires every 1000 ms after
 * a 6000 ms delay, and each tick runs displayTokenStatus on the SWT UI thread via asyncExec. The
 * tokenstatus flag remembers the state last shown, so the icon and tooltip change only when the
 * token goes from loaded to not loaded or back.
 */
package org.pelnetro.rcp.statusline;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.HardwareKeyStore;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.tools.StatusLineContributionItem;

/**
 * Token Indicator
 */
public class TokenStatus {

	private static Logger log = Logger.getLogger(TokenStatus.class);
    
	private static final String       ITEM_ID       = "TokenStatus";
	final StatusLineContributionItem  tokenStatus;
	
	boolean tokenstatus;
	// Starts on 6 seconds, then check every second
	long delay=6;
	long period=1;

	public TokenStatus(IStatusLineManager statusLine) {
		tokenStatus=new StatusLineContributionItem( ITEM_ID,true, 21);
		displayTokenStatus(tokenStatus);
		tokenStatus.setText("PKCS#11 Token");
        tokenStatus.setVisible(true);
        statusLine.appendToGroup("END_GROUP",tokenStatus);
        tokenStatus.setImage(GUIIcons.WARN_ICON_IMAGE);
		// This resets the flag after the initial check, so a token already loaded at startup gets
		// its OK icon only on the first tick, 6 s later.
		tokenstatus=false;

		// Starts a display refresher
        Timer timer = new Timer (true);
        TokenTimerTask tokentimer = new TokenTimerTask();
        timer.scheduleAtFixedRate(tokentimer, delay*1000, period*1000);		
	}

	private void displayTokenStatus(StatusLineContributionItem mtokenStatus) {
		if (EPKeystoreManager.isPKCS11Used()) {
			IUserKeystore myuserkeystore=EPKeystoreManager.getInstance().getUserkeystore();
			if (myuserkeystore instanceof HardwareKeyStore) {
				HardwareKeyStore usertoken=(HardwareKeyStore)myuserkeystore;
				mtokenStatus.setVisible(true);
				if (usertoken.isKeystoreLoaded()) {
					if (!tokenstatus) {
						mtokenStatus.setToolTipText("Token loaded");
						mtokenStatus.setImage(GUIIcons.OK_ICON_IMAGE);
						tokenstatus=true;
					} // Status displayed only if we have not the latest
				}
				if (!usertoken.isKeystoreLoaded()) {
					if (tokenstatus) {
						mtokenStatus.setToolTipText("Token is removed");
						mtokenStatus.setImage(GUIIcons.KO_ICON_IMAGE);
						tokenstatus=false;
					}
				}
			} else {
				// This is logged on every tick, once per second, for as long as the user keystore
				// is not a HardwareKeyStore.
				log.error("Problem : PKCS11 configured but HardwareKeyStore not loaded");
			}
		} else {
			// The item is hidden only after a loaded state was shown. While the flag is still
			// false, it stays visible with the warning icon set in the constructor.
			if (tokenstatus) {
				mtokenStatus.setVisible(false);
				mtokenStatus.setToolTipText("Token not used");
				mtokenStatus.setImage(GUIIcons.WARN_ICON_IMAGE);
				tokenstatus=false;
			}
		}
		
	}
	
	class TokenTimerTask extends TimerTask {
		/**
		 * Update the token status display at intervals defined by the timer.
		 */
		@Override
		public void run() {
			Display.getDefault().asyncExec(new Runnable(){

				@Override
				public void run() {
					displayTokenStatus(tokenStatus);
				}});

		}
	}

}
