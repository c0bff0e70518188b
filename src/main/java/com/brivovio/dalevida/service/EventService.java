/*
 * Singleton for events on the API. getAll loads the event list through the inherited cached get,
 * getEventTypes reads the type names from the memory cache or through cacheClient, and postEvent
 * sends a new event and parses the server's copy. desealizeSingleEvent turns one JSON event, with
 * its optional point, into an Event and is shared by postEvent and deserialize, the base-class
 * hook overridden here. updateEventsList appends an event to the list getAll returns and puts that
 * list back in the cache.
 */
package com.brivovio.dalevida.service;

import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Event;
import com.brivovio.dalevida.domain.Point;
import com.brivovio.dalevida.domain.PointType;
import com.brivovio.dalevida.interfaces.Closure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;

public class EventService extends AbstractService {

    private static final EventService INSTANCE = new EventService();
    public static EventService get() { return INSTANCE; }

    private EventService() {
        super();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    }

    public List<Event> getAll(boolean authentication) {
        String url = String.format(context.getString(R.string.url_event), "https://api.server.example");
        String key = context.getString(R.string.cache_key_event);
        return get(url, key, authentication);
    }

    public List<Event> getAll() {
        return getAll(false);
    }


    // get the list of different event_types from the api
    public ArrayList<String> getEventTypes () {
        ArrayList<String> eventTypes;
        String key = context.getString(R.string.cache_key_event_types);
        final String url = String.format(context.getString(R.string.url_event_types), "https://api.server.example");
        // The memory cache is checked first; the cast assumes the value stored under this key is a
        // list of strings.
        ArrayList<String> result = (ArrayList<String>) cacheClient.getFromMemory(key);
        if (result != null) {
            eventTypes = result;
        } else {
            // The GET is wrapped in a Closure and handed to cacheClient.get with the key, so no
            // request is issued here directly.
            Closure apiCall = new Closure() {
                @Override
                public Object call() {
                    return restTemplate.getForObject(url, String.class);
                }
            };
            try {
                eventTypes = new ArrayList<>();
                // The text must be a JSON array of strings, e.g. ["a","b"] gives a two-item list;
                // anything else ends in the empty list below, never null.
                JSONArray eventTypesJsonArray = new JSONArray(cacheClient.get(key, apiCall));

                for (int i = 0; i < eventTypesJsonArray.length(); i++) {
                    String event_type = eventTypesJsonArray.getString(i);
                    eventTypes.add(event_type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                eventTypes = new ArrayList<>();
            }
        }
        return eventTypes;
    }


    // force events list to update with a newly created event
    public void updateEventsList(Event event) {
        // The list is fetched before the file entry is invalidated, then the extended list
        // replaces the in-memory entry under the same key.
        List<Event> events =  getAll();
        events.add(event);
        cacheClient.invalidFile(context.getString(R.string.cache_key_event));
        cacheClient.putInMemory(context.getString(R.string.cache_key_event), events);
    }

    public Event postEvent(Event event) {
        // create the JSONObject
        JSONObject jsonEvent = new JSONObject();
        JSONObject jsonEventInfo = new JSONObject();
        try {
            jsonEventInfo.put("name", event.getName());
            jsonEventInfo.put("description", event.getDescription());
            jsonEventInfo.put("event_type", event.getEvent_type());
            jsonEventInfo.put("start_at", event.getStart_at());
            jsonEventInfo.put("finish_at", event.getFinish_at());
            jsonEvent.put("event", jsonEventInfo);

            // The response body must be one JSON event object; a JSON or date parse failure makes
            // this method return null.
            JSONObject response =  new JSONObject(postAuthenticated(String.format(context.getString(R.string.url_event), "https://api.server.example"), jsonEvent));
            return desealizeSingleEvent(response);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Event desealizeSingleEvent(JSONObject jsonEvent) throws ParseException, JSONException {
        // Reads year-month-day, 'T', hour and minute in the device's default time zone. Parsing
        // stops after the minutes, so trailing seconds or an offset are ignored rather than
        // rejected.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        try {
            String start_at = jsonEvent.getString("start_at");
            Date start_at_date = format.parse(start_at);
            String finish_at = jsonEvent.getString("finish_at");
            Date finish_at_date = format.parse(finish_at);
            // Constructor order is id, description, name, start, finish.
            Event event = new Event(
                    jsonEvent.getInt("id"),
                    jsonEvent.getString("description"),
                    jsonEvent.getString("name"),
                    start_at_date,
                    finish_at_date
            );

            // The point is optional: a missing key and a JSON null both leave the event without
            // one.
            if (jsonEvent.has("point") && !jsonEvent.isNull("point")) {
                JSONObject jsonPoint = jsonEvent.getJSONObject("point");

                String address = jsonPoint.getString("address");
                Double latitude = jsonPoint.getDouble("latitude");
                Double longitude = jsonPoint.getDouble("longitude");
                Integer id = jsonPoint.getInt("id");
                // The point type is resolved by id through PointTypeService rather than read from
                // this JSON.
                PointType pointType = PointTypeService.get().get(jsonPoint.getInt("point_type_id"));

                Point eventPoint = new Point(id, address, latitude, longitude, pointType);
                event.setPoint(eventPoint);
            }

            return event;
        } catch (ParseException pe) {
            throw pe;
        } catch (JSONException ex) {
            throw ex;
        }
    }

    @Override
    protected List<Event> deserialize(String json) {
        List<Event> list;
        try {
            // deserialize string into list of events
            list = new ArrayList<>();
            JSONArray eventJsonArray = new JSONArray(json);

            for (int i = 0; i < eventJsonArray.length(); i++) {
                // One event that fails to parse discards the whole list, unlike PointService,
                // which skips only the bad point.
                list.add(desealizeSingleEvent(eventJsonArray.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            list = new ArrayList<>();
        } catch (ParseException pe) {
            pe.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }

}
