package com.dratero.sexlogcam.receivers;

/**
 * Tela avisada pelo ConnectionDetector quando a conexão cai.
 */
public interface ConnectionDetectorInterface {

	void handleConnectionLost();
}
