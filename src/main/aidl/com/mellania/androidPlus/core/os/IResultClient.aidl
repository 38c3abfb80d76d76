package com.mellania.androidPlus.core.os;

import android.os.Bundle;

/**
 * The binder side of ResultClient: a parcelled copy sends its results through it to the original.
 */
oneway interface IResultClient {
	void send(int resultCode, in Bundle resultData);
}
