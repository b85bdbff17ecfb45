/*
 * Each search filters the fixed VENUES list by city prefix (so "北" matches every Beijing venue),
 * exact category and, only when both coordinates and a positive radius arrive, great-circle
 * distance; coordinates alone sort the matches without cutting any, and the page is sliced last,
 * so total_count counts every match.
 */
package com.brilarix.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Dianping's open API business search that DianpinUtils calls
 * (GET .../v1/business/find_businesses; the app reaches it through the system property
 * brilarix.dianping.url). It searches a small in-memory list of venues by city and category
 * (美食 or 电影院); with latitude and longitude it keeps those within radius metres and sorts them
 * by distance. page (from 1) and limit cut the result. The reply is
 * {"status":"OK","total_count":..,"count":..,"businesses":[...]}, each business with the fields
 * the app reads.
 */
final class DianpingEndpoint {

	private static final class Venue {
		final int id;
		final String city, category, name, address;
		final double lat, lon;
		final double rating;
		final int price, product, decoration, service;

		Venue(int id, String city, String category, String name, String address, double lat, double lon,
				double rating, int price, int product, int decoration, int service) {
			this.id = id;
			this.city = city;
			this.category = category;
			this.name = name;
			this.address = address;
			this.lat = lat;
			this.lon = lon;
			this.rating = rating;
			this.price = price;
			this.product = product;
			this.decoration = decoration;
			this.service = service;
		}
	}

	private static final List<Venue> VENUES = new ArrayList<Venue>();

	static {
		VENUES.add(new Venue(1001, "北京", "美食", "胡同烤鸭店", "东城区东四北大街12号", 39.9285, 116.4170, 4.5, 150, 8, 7, 8));
		VENUES.add(new Venue(1002, "北京", "美食", "老北京涮肉馆", "西城区西四南大街30号", 39.9180, 116.3730, 4.0, 90, 8, 6, 7));
		VENUES.add(new Venue(1003, "北京", "美食", "三里屯意式餐厅", "朝阳区三里屯路19号", 39.9330, 116.4550, 4.0, 200, 7, 8, 8));
		VENUES.add(new Venue(1004, "北京", "电影院", "朝阳星光影城", "朝阳区建国路87号", 39.9090, 116.4720, 4.5, 60, 8, 8, 7));
		VENUES.add(new Venue(1005, "北京", "电影院", "海淀中关村影院", "海淀区中关村大街15号", 39.9830, 116.3160, 4.0, 50, 7, 7, 7));
		VENUES.add(new Venue(2001, "上海", "美食", "外滩本帮菜馆", "黄浦区中山东一路18号", 31.2400, 121.4900, 4.5, 180, 8, 8, 8));
		VENUES.add(new Venue(2002, "上海", "美食", "静安日料小馆", "静安区南京西路1266号", 31.2290, 121.4550, 4.0, 160, 8, 7, 8));
		VENUES.add(new Venue(2003, "上海", "电影院", "浦东滨江影城", "浦东新区陆家嘴环路1000号", 31.2380, 121.5020, 4.5, 70, 8, 8, 8));
		VENUES.add(new Venue(3001, "广州", "美食", "天河早茶楼", "天河区天河路208号", 23.1320, 113.3270, 4.5, 80, 8, 7, 7));
		VENUES.add(new Venue(3002, "广州", "美食", "越秀粤菜馆", "越秀区北京路100号", 23.1260, 113.2690, 4.0, 100, 8, 6, 7));
		VENUES.add(new Venue(3003, "广州", "电影院", "天河珠江影城", "天河区珠江新城华夏路10号", 23.1200, 113.3250, 4.0, 55, 7, 8, 7));
	}

	static void register(final Backend b) {
		b.register("find_businesses", q -> {
			String city = q.str("city");
			String category = q.str("category");
			boolean near = q.str("latitude") != null && q.str("longitude") != null;
			final double lat = near ? Double.parseDouble(q.str("latitude")) : 0;
			final double lon = near ? Double.parseDouble(q.str("longitude")) : 0;
			int radius = q.integer("radius");
			int page = Math.max(1, q.integer("page"));
			int limit = q.integer("limit") > 0 ? q.integer("limit") : 20;

			List<Venue> found = new ArrayList<Venue>();
			for (Venue v : VENUES) {
				if (city != null && !city.isEmpty() && !v.city.startsWith(city)) {
					continue;
				}
				if (category != null && !category.isEmpty() && !v.category.equals(category)) {
					continue;
				}
				if (near && radius > 0 && distance(lat, lon, v) > radius) {
					continue;
				}
				found.add(v);
			}
			if (near) {
				Collections.sort(found, Comparator.comparingInt(v -> distance(lat, lon, v)));
			}

			JSONArray businesses = new JSONArray();
			// Page 2 with limit 20 takes indexes 20 to 39, and a page past the end gives an empty
			// list.
			for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
				Venue v = found.get(i);
				businesses.put(new JSONObject().put("business_id", v.id).put("name", v.name)
						.put("address", v.address).put("city", v.city)
						.put("categories", new JSONArray().put(v.category))
						.put("latitude", v.lat).put("longitude", v.lon)
						.put("avg_rating", v.rating).put("avg_price", v.price)
						.put("product_score", v.product).put("decoration_score", v.decoration)
						.put("service_score", v.service)
						.put("distance", near ? distance(lat, lon, v) : -1));
			}
			return new JSONObject().put("status", "OK").put("total_count", found.size())
					.put("count", businesses.length()).put("businesses", businesses);
		});
	}

	/** Metres between a point and a venue, on a sphere. */
	private static int distance(double lat, double lon, Venue v) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(v.lat);
		double dLa = la2 - la1, dLo = Math.toRadians(v.lon - lon);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return (int) Math.round(2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h))));
	}
}
