/*
 * Callback pair for the confirm and cancel outcomes of a message box.
 */
package com.cybenor.deluxe;

interface IMessageBox {
	void onConfirmed();
	void onCanceled();
}
