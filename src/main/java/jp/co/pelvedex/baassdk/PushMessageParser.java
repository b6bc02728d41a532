/*
 * Builds a ModelPush from push extras given in one of two forms: a JSON document under
 * NBSDK_EXTRA_PUSHDATA, or separate string extras for each field, with the numeric ones parsed one
 * by one. Returns null for a null bundle, malformed JSON, or a missing or empty nb_mid.
 */
package jp.co.pelvedex.baassdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

final class PushMessageParser {
	
	static ModelPush parse(Bundle data) {
		ModelPush model;
		if (null == data) {
			model = null;
		} else {
			model = new ModelPush();
			String value = data.getString(PushIntentService.NBSDK_EXTRA_PUSHDATA);
			if (null != value) {
				Gson gson = new Gson();
				model = null;
				try {
					model = gson.fromJson(value, ModelPush.class);
				} catch (JsonSyntaxException e) {
					return model;
				}
			} else {
				String rpt;
				String lat;
				String lon;
				String rad;
				model.nb_mid = data.getString("nb_mid");
				model.nb_url = data.getString("nb_url");
				model.nb_title = data.getString("nb_title");
				model.nb_msg = data.getString("nb_msg");
				rpt = data.getString("nb_rpt");
				lat = data.getString("nb_lat");
				lon = data.getString("nb_lon");
				rad = data.getString("nb_rad");
				// A numeric string that fails to parse is ignored, leaving that field at its
				// ModelPush default.
				if (null != rpt) {
					try {
						model.nb_rpt = Integer.parseInt(rpt);
					} catch (NumberFormatException e) {
						// 何もしない
					}
				}
				if (null != lat) {
					try {
						model.nb_lat = Double.parseDouble(lat);
					} catch (NumberFormatException e) {
						// 何もしない
					}
				}
				if (null != lon) {
					try {
						model.nb_lon = Double.parseDouble(lon);
					} catch (NumberFormatException e) {
						// 何もしない
					}
				}
				if (null != rad) {
					try {
						model.nb_rad = Integer.parseInt(rad);
					} catch (NumberFormatException e) {
						// 何もしない
					}
				}
			}
			// nb_mid is required because PushIntentService filters and deduplicates on it.
			if (null == model.nb_mid || TextUtils.isEmpty(model.nb_mid)) {
				model = null;
			}
		}
		return model;
	}
}
