package com.ixvoria.base.bean.baidu.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Primitive fields default to 0 when absent from the response, so a missing direction or speed
 * reads as 0, indistinguishable from a real zero.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduMapYingYanPointBean {

	/**
	 * The longitude of location.
	 */
	double longitude;

	/**
	 * The latitude of location.
	 */
	double latitude;

	/**
	 * The coordinate type: wgs84 or gcj02 or bd09ll or bd09. The default is
	 * gcj02.
	 */
	String coord_type;

	/**
	 * The location upload time. The unit is second.
	 */
	long loc_time;

	/**
	 * The time when location upload to the entity server. The unit is second.
	 * string yyyy-MM-dd HH:mm:ss
	 */
	String create_time;

	/**
	 * The direction of location. It is only valid when the field loc_time is
	 * set. The value is between 0~360 degree. North is 0 degree. The unit is
	 * degree.
	 */
	int direction;

	/**
	 * The height of location. The range is -1000~10000. The unit is meter.
	 */
	double height;

	/**
	 * The speed of location. It is only valid when loc_time field is set.
	 * The unit is m/s.
	 */
	double speed;

	/**
	 * The radius of location. The unit is meter.
	 */
	double radius;

	/**
	 * The road grade of entity moving.
	 */
	String road_grade;

	/**
	 * The locating mode: wifi or gps
	 */
	String locate_mode;

	/**
	 * The transport mode.
	 */
	String transport_mode;

	/**
	 * The floor of building on which entity located.
	 */
	String floor;

	/**
	 * Whether the point is a supplementary point.
	 * 0: The point is from the user upload directly.
	 * 1: The point is a supplementary based on the heading angle.
	 */
	int _supplement;

	/**
	 * The case id of car trip. It is only valid for car track. In a continuous
	 * trip, the car track is divided into multiple cases according to the
	 * state(stop or start) of the car.
	 */
	String out_case_id;

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getCoord_type() {
		return coord_type;
	}

	/**
	 * Seconds, not milliseconds, per the field note.
	 */
	public long getLoc_time() {
		return loc_time;
	}

	public String getCreate_time() {
		return create_time;
	}

	public int getDirection() {
		return direction;
	}

	public double getHeight() {
		return height;
	}

	public double getSpeed() {
		return speed;
	}

	public double getRadius() {
		return radius;
	}

	public String getRoad_grade() {
		return road_grade;
	}

	public String getLocate_mode() {
		return locate_mode;
	}

	public String getTransport_mode() {
		return transport_mode;
	}

	public String getFloor() {
		return floor;
	}

	/**
	 * The getter name keeps the leading underscore so the bean property maps to the "_supplement"
	 * key.
	 */
	public int get_supplement() {
		return _supplement;
	}

	public String getOut_case_id() {
		return out_case_id;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setCoord_type(String coord_type) {
		this.coord_type = coord_type;
	}

	public void setLoc_time(long loc_time) {
		this.loc_time = loc_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void setRoad_grade(String road_grade) {
		this.road_grade = road_grade;
	}

	public void setLocate_mode(String locate_mode) {
		this.locate_mode = locate_mode;
	}

	public void setTransport_mode(String transport_mode) {
		this.transport_mode = transport_mode;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public void set_supplement(int _supplement) {
		this._supplement = _supplement;
	}

	public void setOut_case_id(String out_case_id) {
		this.out_case_id = out_case_id;
	}
	
}
