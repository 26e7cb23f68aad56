/*
 * Declares open, close and send operations for JMX Notification objects, plus access to the
 * NotificationBroadcaster behind them.
 */
package kr.co.dormerex.nanoflow.management;

import javax.management.Notification;
import javax.management.NotificationBroadcaster;

public interface NotificationProtocol {

	public NotificationBroadcaster getNotificationBroadcaster();

	public void open() throws Exception;

	public void close() throws Exception;

	public void sendNotification(Notification notification) throws Exception;

}
