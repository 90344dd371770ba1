/*
 * Plain data holder for one side alarm: two corner points for a drawn line plus integer target,
 * alarm type, distance, time to collision, headway, lateral offset and a front-vehicle flag, each
 * with a getter and setter that store values without checks.
 */
package interf;

import android.graphics.Point;

/**
 * 侧边报警信息
 */
public class SideAlarmEvent {


    /**
     * Null until set; the getter returns the same Point object, so changing its x or y through the
     * caller alters this event.
     */
    private Point leftTop;//线绘制的左上角坐标
    private Point rightBtm;//线的绘制右下角坐标
    private int target;//绘制的对象
    private int alarmType;//报警类型
    private int distance;//障碍物距离
    private int ttc;//发生碰撞的时间
    private int headway;
    private int horizontal;//横向偏移
    /**
     * Kept as an int, not a boolean; like the other int fields it is 0 until set.
     */
    private int isFont;//是否是前方车辆

    public Point getLeftTop() {
        return leftTop;
    }

    public void setLeftTop(Point leftTop) {
        this.leftTop = leftTop;
    }

    public Point getRightBtm() {
        return rightBtm;
    }

    public void setRightBtm(Point rightBtm) {
        this.rightBtm = rightBtm;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getTtc() {
        return ttc;
    }

    public void setTtc(int ttc) {
        this.ttc = ttc;
    }

    public int getHeadway() {
        return headway;
    }

    public void setHeadway(int headway) {
        this.headway = headway;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public void setHorizontal(int horizontal) {
        this.horizontal = horizontal;
    }

    public int getIsFont() {
        return isFont;
    }

    public void setIsFont(int isFont) {
        this.isFont = isFont;
    }
}
