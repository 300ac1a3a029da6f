package org.pelnetro.rcp.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 *
 * Small class to ask a YES/NO question to user.
 *
 */
class AskYesNo implements Runnable {

    private int swt_icon;
    private String msg;
    private boolean answer;

    /**
     * Constructor, to ask ask a YES/NO question to user.
     * If you set swt_icon to non-acceptable value, it will be replaced by SWT.ICON_QUESTION.
     *
     * @param m_msg the message to show
     * @param m_swt_icon one of SWT.ICON_ERROR, SWT.ICON_WARNING, SWT.ICON_WORKING, SWT.ICON_INFORMATION, SWT.ICON_QUESTION icons
     */
    public AskYesNo(String m_msg, int m_swt_icon) {
        this.msg = m_msg;
        this.swt_icon = m_swt_icon;
        // Any value other than the five listed icons falls back to ICON_QUESTION.
        if ( (m_swt_icon != SWT.ICON_ERROR)
                && (m_swt_icon != SWT.ICON_WARNING)
                && (m_swt_icon != SWT.ICON_WORKING)
                && (m_swt_icon != SWT.ICON_INFORMATION)
                && (m_swt_icon != SWT.ICON_QUESTION) ) {
            // Replace by default value
            swt_icon = SWT.ICON_QUESTION;
        }
        this.answer=false;
    }

    @Override
    public void run() {
        Shell sh;
        // Display.getCurrent() is non-null only on a UI thread; from any other thread a bare Shell
        // is created instead.
        if ( Display.getCurrent() != null ) {
            sh = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        } else {
            sh = new Shell();
        }
        // The style combines the chosen icon with YES and NO buttons; open() blocks until the user
        // picks one.
        MessageBox messageBox = new MessageBox(sh, swt_icon | SWT.YES | SWT.NO);
        messageBox.setMessage(msg);
        answer = (messageBox.open() == SWT.YES);
    }

    /**
     * Tell the answer was YES (true) or NO (false) or problem (false)
     * @return the answer to question YES or NO
     */
    public boolean getAnswer() {
        // Stays false until run() finishes, so it reads false before the dialog closes or if the
        // dialog fails.
        return answer;
    }

}
