/*
 * Plain data shapes for weather data. A realtime block holds its own weather and wind entities,
 * and a list of daily entries each holds a date and day and night string lists. Pm25Entity is a
 * separate air-quality record that no field of Weather refers to.
 */
package com.telvatec.treadmill.bean;

import java.util.List;

public class Weather{

        public RealtimeEntity realtime;
        public List<WeatherEntity> weather;

        public static class RealtimeEntity {

            public String dataUptime;
            public String date;
            public String feelslike_c;
            public String mslp;
            public String pressure;
            public String time;
            /**
             * Inside RealtimeEntity the name WeatherEntity means the nested four-field class
             * (humidity, img, info, temperature), not Weather.WeatherEntity.
             */
            public WeatherEntity weather;
            public WindEntity wind;

            public static class WindEntity {

                public String direct;
                public String power;
                public String windspeed;
            }

            public static class WeatherEntity {

                public String humidity;
                public String img;
                public String info;
                public String temperature;
            }
        }

        /**
         * This WeatherEntity is the item type of the weather list and differs from the realtime
         * one of the same name.
         */
        public static class WeatherEntity{
            public String date;
            public InfoEntity info;


            public static class InfoEntity {

                public List<String> day;
                public List<String> night;

            }
        }

        public static class Pm25Entity {
            public String co;
            public int no2;
            public int o3;
            public int pm10;
            public int so2;
            public int pm25;
            public int aqi;
            public String quality;
            public String chief;
            public String color;
            public String advice;
            public int level;
            public long upDateTime;
        }
}
