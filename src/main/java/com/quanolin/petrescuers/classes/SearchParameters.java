/*
 * Holds search options as public fields with defaults: a 10-mile radius, results from index 1, at
 * most 20 per request, sortBy "lostdate", foundStatus "0" and isLoaded false.
 */
package com.quanolin.petrescuers.classes;

public class SearchParameters
    {
        public int distanceInMiles = 10;
        public String phoneId = "";
        public int startIndex = 1;
        public int maxResults = 20;
        public String sortBy;
        public String zipCode;
        public String latitude;
        public String longitude;
        public String foundStatus;

        public boolean isLoaded;

        public SearchParameters()
        {
            this.distanceInMiles = 10;
            this.sortBy = "lostdate";
            this.zipCode = "";
            this.latitude = "";
            this.longitude = "";
            this.foundStatus = "0";
            this.isLoaded = false;
        }
    }
