/*
 * Scores a list of genre ids against a labeled map from genre id to integer weight by summing the
 * weights found for those ids.
 */
package com.example.beam.mobile.ui;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.Objects;

/**
 * A taste profile: a named set of genre weights used for scoring.
 * A weight can be 0 or negative to steer a taste away from genres.
 */
public final class Taste {
    public final String label;
    public final Map weights;

    /**
     * Ids absent from the map add 0, a repeated id is counted each time, and an empty list scores
     * 0. With weights {28=2, 35=-1}, genres [28, 35, 99] score 2 - 1 + 0 = 1.
     */
    public final int score(List genres) {
        Objects.requireNonNull(genres, "genres");
        int total = 0;
        Iterator iterator = genres.iterator();
        while (iterator.hasNext()) {
            int gid = ((Number) iterator.next()).intValue();
            int weight = 0;
            Integer num = (Integer) weights.get(Integer.valueOf(gid));
            if (num != null) {
                weight = num.intValue();
            }
            total += weight;
        }
        return total;
    }

    public Taste(String label, Map weights, int i) {
        if (i == 1) {
            this.label = label;
            this.weights = weights;
        } else {
            this.label = label;
            this.weights = weights;
        }
    }
}
