/*
 * ActiveAndroid model mapped to the Trips table, one row per saved trip. Each field is a column
 * under the given name. Durations are kept both as display strings and as millisecond counts.
 * Distance is in meters.
 */
package com.cyvevia.speedometertm.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Trips")
public class Trip extends Model {
    @Column(name = "name")
    public String name;
    @Column(name = "timeElapsed")
    public String timeElapsed;
    @Column(name = "timeTravel")
    public String timeTravel;
    @Column(name = "timeStop")
    public String timeStop;
    @Column(name = "elapsedTimeInMilliSeconds")
    public long elapsedTimeInMilliSeconds;
    @Column(name = "pausedTimeInMilliSeconds")
    public long pausedTimeInMilliSeconds;
    @Column(name = "distanceInMeters")
    public double distanceInMeters;
    @Column(name = "maxSpeed")
    public double maxSpeed;
    @Column(name = "arrPoints")
    public String arrPoints;

    /**
     * ActiveAndroid builds rows through this no-argument constructor when loading from the
     * database.
     */
    public Trip() {
        super();
    }
}
