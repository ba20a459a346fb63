package com.ixvoria.base.bean.baidu.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Total and size can differ: size is the count in this response, points holds that page of data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduMapYingYanTrackResult extends BaiduMapYingYanBaseResult {

	/**
	 * The total of point near the line.
	 */
	int total;

	/**
	 * The size of point near the line.
	 */
	int size;

	/**
	 * The line distance. The unit is meter.
	 */
	double distance;

	/**
	 * The toll distance of link. The unit is meter.
	 */
	double toll_distance;

	/**
	 * The length of the link with low speed. The unit is meter.
	 */
	double low_speed_distance;

	/**
	 * The start point of line.
	 */
	BaiduMapYingYanPointBean start_point;

	/**
	 * The end point of line.
	 */
	BaiduMapYingYanPointBean end_point;

	/**
	 * The list of points .
	 */
	List<BaiduMapYingYanPointBean> points;

	public int getTotal() {
		return total;
	}

	public int getSize() {
		return size;
	}

	public double getDistance() {
		return distance;
	}

	public double getToll_distance() {
		return toll_distance;
	}

	public double getLow_speed_distance() {
		return low_speed_distance;
	}

	public BaiduMapYingYanPointBean getStart_point() {
		return start_point;
	}

	public BaiduMapYingYanPointBean getEnd_point() {
		return end_point;
	}

	/**
	 * May be null if the response carries no points; check before iterating.
	 */
	public List<BaiduMapYingYanPointBean> getPoints() {
		return points;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setToll_distance(double toll_distance) {
		this.toll_distance = toll_distance;
	}

	public void setLow_speed_distance(double low_speed_distance) {
		this.low_speed_distance = low_speed_distance;
	}

	public void setStart_point(BaiduMapYingYanPointBean start_point) {
		this.start_point = start_point;
	}

	public void setEnd_point(BaiduMapYingYanPointBean end_point) {
		this.end_point = end_point;
	}

	public void setPoints(List<BaiduMapYingYanPointBean> points) {
		this.points = points;
	}

}
