// Stand-in for the app's REST server (and the phone network), kept in memory: the user's phones,
// their SMS and voice activation, and the stand-in phone network that carries the pins.
package server;

import static server.StubServer.fail;
import static server.StubServer.o;
import static server.StubServer.ok;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Phones {

	static final class Phone {
		int id;
		StubServer.User user;
		String name, number, smsPin, voicePin;
		boolean text, voice;
	}

	static final Map<Integer, Phone> phones = new LinkedHashMap<>();
	/** The last SMS pin sent to each number, for a run to read through /stub/sms. */
	static final Map<String, String> smsSent = new HashMap<>();

	static JSONObject handle(StubServer.Req r) {
		if (r.is("GET", "phones")) {
			return ok("", "phones", StubServer.list(mine(r, null)));
		}
		if (r.is("GET", "phones/sms_activated")) {
			return ok("", "phones", StubServer.list(mine(r, true)));
		}
		if (r.is("GET", "phones/voice_activated")) {
			return ok("", "phones", StubServer.list(mine(r, false)));
		}
		if (r.is("POST", "phones")) {
			return add(r);
		}
		if (r.is("GET", "phones/*")) {
			Phone p = find(r);
			return ok("", "phone", json(p), "subscriptions", StubServer.list(usedBy(p)));
		}
		if (r.is("DELETE", "phones/*")) {
			Phone p = find(r);
			phones.remove(p.id);
			for (Feeds.Sub s : Feeds.subs.values()) {
				if (s.voicePhone == p) {
					s.voicePhone = null;
					s.voice = false;
				}
				if (s.smsPhone == p) {
					s.smsPhone = null;
					s.sms = false;
				}
			}
			return ok("The phone " + label(p) + " has been deleted.");
		}
		if (r.is("GET", "phones/*/activate_sms")) {
			Phone p = find(r);
			if (p.text) {
				throw new StubServer.Fail(label(p) + " already receives text messages.", o("phone", json(p)));
			}
			p.smsPin = pin();
			smsSent.put(p.number, p.smsPin);
			System.out.println("[stand-in phone network] SMS to " + p.number + ": pin " + p.smsPin);
			return ok("We sent a text message with a 4-digit pin to " + p.number + ".", "phone", json(p));
		}
		if (r.is("POST", "phones/*/validate_sms_activation")) {
			Phone p = find(r);
			if (p.smsPin == null) {
				throw fail("Please ask for a new pin first.");
			}
			if (!p.smsPin.equals(StubServer.trim(r.str("activation_pin")))) {
				throw fail("That pin is not right. Please check the text message and try again.");
			}
			p.smsPin = null;
			p.text = true;
			return ok(label(p) + " now receives text messages.", "phone", json(p));
		}
		if (r.is("GET", "phones/*/activate_voice")) {
			Phone p = find(r);
			if (p.voice) {
				throw fail(label(p) + " already receives calls.");
			}
			p.voicePin = pin();
			System.out.println("[stand-in phone network] Call to " + p.number + ": asks for pin " + p.voicePin);
			return ok("We are calling " + p.number + " now. Answer it and key in the pin when asked.",
					"phone_activation", o("pin", p.voicePin, "phone_id", p.id));
		}
		if (r.is("GET", "phones/*/voice_activation_status")) {
			return ok("", "phone", json(find(r)));
		}
		return null;
	}

	static JSONObject add(StubServer.Req r) {
		String number = StubServer.trim(r.str("phone_number")), conf = StubServer.trim(r.str("phone_number_confirmation"));
		String digits = number.replaceAll("\\D", "");
		if (!digits.equals(conf.replaceAll("\\D", ""))) {
			throw fail("The phone number and its confirmation don't match.");
		}
		if (digits.length() < 10) {
			throw fail("Please enter a phone number of at least 10 digits.");
		}
		for (Phone other : phones.values()) {
			if (other.number.equals(digits)) {
				throw fail("The number " + digits + " is already registered.");
			}
		}
		Phone p = new Phone();
		p.id = StubServer.nextId++;
		p.user = r.user;
		p.name = StubServer.trim(r.str("name"));
		p.number = digits;
		phones.put(p.id, p);
		return ok("The phone " + label(p) + " has been added.", "phone", json(p));
	}

	/** The caller's phones: all (text null), the SMS-activated (true) or the voice-activated (false). */
	static List<JSONObject> mine(StubServer.Req r, Boolean text) {
		List<JSONObject> l = new ArrayList<>();
		for (Phone p : phones.values()) {
			if (p.user == r.user && (text == null || (text ? p.text : p.voice))) {
				l.add(json(p));
			}
		}
		return l;
	}

	static Phone find(StubServer.Req r) {
		Phone p = phones.get(r.id());
		if (p == null || p.user != r.user) {
			throw fail("This phone was not found.");
		}
		return p;
	}

	/** The caller's phone with this id that is activated for text (true) or calls (false), or null. */
	static Phone enabled(StubServer.User u, String id, boolean text) {
		Phone p = id == null || !id.matches("\\d+") ? null : phones.get(Integer.parseInt(id));
		return p != null && p.user == u && (text ? p.text : p.voice) ? p : null;
	}

	/** The subscriptions that deliver to this phone. */
	static List<JSONObject> usedBy(Phone p) {
		List<JSONObject> l = new ArrayList<>();
		for (Feeds.Sub s : Feeds.subs.values()) {
			if ((s.voice && s.voicePhone == p) || (s.sms && s.smsPhone == p)) {
				l.add(o("subscription", o("id", s.id), "feed", o("id", s.feed.id, "title", s.feed.title)));
			}
		}
		return l;
	}

	static JSONObject json(Phone p) {
		return o("id", p.id, "name", p.name, "phone_number", p.number, "is_text_enabled", p.text, "is_voice_enabled", p.voice);
	}

	static String label(Phone p) {
		return p.name.isEmpty() ? p.number : p.name + " (" + p.number + ")";
	}

	static String pin() {
		return String.format("%04d", StubServer.RANDOM.nextInt(10000));
	}

	/**
	 * The stand-in phone network, outside /api: GET /stub/sms?phone_number= reads the last SMS pin
	 * sent to a number; POST /stub/voice {phone_number, pin} keys a pin into that number's
	 * activation call.
	 */
	static JSONObject network(String method, String path, Map<String, String> query, JSONObject body) {
		if (method.equals("GET") && path.equals("/stub/sms")) {
			String pin = smsSent.get(StubServer.trim(query.get("phone_number")).replaceAll("\\D", ""));
			return pin == null ? o("success", false, "info", "No text message was sent to that number.")
					: o("success", true, "info", "", "pin", pin);
		}
		if (method.equals("POST") && path.equals("/stub/voice")) {
			String number = StubServer.trim(StubServer.str(body, "phone_number")).replaceAll("\\D", "");
			for (Phone p : phones.values()) {
				if (p.number.equals(number) && p.voicePin != null) {
					if (!p.voicePin.equals(StubServer.trim(StubServer.str(body, "pin")))) {
						return o("success", false, "info", "That pin is not the one the call asks for.");
					}
					p.voicePin = null;
					p.voice = true;
					System.out.println("[stand-in phone network] Call to " + p.number + ": pin accepted, calls enabled");
					return o("success", true, "info", "Calls enabled for " + p.number + ".");
				}
			}
			return o("success", false, "info", "No activation call is going on to that number.");
		}
		return null;
	}
}
