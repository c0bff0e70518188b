/*
 * Holds one event's id, text, start and finish dates, type and optional map point, and derives
 * calendar parts of the start date for display. The start-based getters read cal_start_at rather
 * than start_at, and setStart_at keeps the two in step. getStart packs year and month into one
 * integer key that HeaderListItem later splits back into a month name and year.
 */
package com.brivovio.dalevida.domain;

import com.brivovio.dalevida.util.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Event implements Serializable {
    private Integer id;
    private String description;
    private String name;
    private Date start_at;
    private Date finish_at;
    private String event_type;
    private Point point;

    /**
     * Filled only by setStart_at, in the device's default time zone; the first constructor goes
     * through that setter so the derived getters work on events built with it.
     */
    private Calendar cal_start_at;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

    public Event(Integer id, String description, String name, Date start_at, Date finish_at) {
        this.id = id;
        this.description = description;
        this.name = name;
        this.setStart_at(start_at);
        this.finish_at = finish_at;
    }
    public Event(String description, String name, String event_type, Date start_at, Date finish_at) {
        this.description = description;
        this.name = name;
        this.start_at = start_at;
        this.finish_at = finish_at;
        this.event_type = event_type;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStart_at() {
        return start_at;
    }

    public void setStart_at(Date start_at) {
        this.start_at = start_at;

        this.cal_start_at = Calendar.getInstance();
        this.cal_start_at.setTime(start_at);
    }


    public Date getFinish_at() {
        return finish_at;
    }

    public void setFinish_at(Date finish_at) {
        this.finish_at = finish_at;
    }

    public int getStartMonth(){
        return this.cal_start_at.get(Calendar.MONTH);
    }

    public int getStartYear() { return this.cal_start_at.get(Calendar.YEAR); }

    public int getStartDayNumber() { return this.cal_start_at.get(Calendar.DAY_OF_MONTH); }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the minus one hands
     * DateUtils.getDayName an index from 0 to 6.
     */
    public String getStartDayString() { return DateUtils.getDayName(this.cal_start_at.get(Calendar.DAY_OF_WEEK) - 1); }

    public String getStartFormatted() { return DateUtils.getMonthName(this.getStartMonth()) + " de " + this.getStartYear(); }

    /**
     * Adds one to the zero-based month and puts it after the year: month index 11 in year Y gives
     * Y*100 + 12, so a larger key is always a later month.
     */
    public Integer getStart() { return this.getStartYear() * 100 + this.getStartMonth() + 1; }

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

}
