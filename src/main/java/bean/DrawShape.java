package bean;

import interf.SideAlarmEvent;

/**
 * One shape of an ADAS recognition, as SideAlarmEvent holds it.
 */
public class DrawShape extends SideAlarmEvent {
}
