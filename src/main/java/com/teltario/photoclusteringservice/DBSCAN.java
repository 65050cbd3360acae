/*
 * Groups images into PhotoEvent clusters by consuming the images list from its front. Each seed
 * image gathers the run of related images that follow it, expands through their own runs, and
 * joins an existing event chosen by time range or by inclusion test, or a newly created one. Both
 * lists are shared state: images is emptied, and existingClusters is extended and returned.
 */
package com.teltario.photoclusteringservice;

import com.teltario.sitd.whatsnext.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DBSCAN {

	
	public static List<PhotoEvent> clustering(List<PhotoEvent> existingClusters, List<Image> images) {
		// New events get ids -1, -2, -3 and so on, in order of creation.
		int newPhotoEventIndex = -1;
		while (!images.isEmpty()) {
			Image aImage = images.remove(0);
			if ( aImage.visited) {				
				continue;
			}
			
			aImage.visited = true;
			// getNeighbors also removes the found images from images, so they are never taken
			// later as seeds.
			List<Image> neighbors = getNeighbors(aImage, images);
			neighbors.add(aImage);
			PhotoEvent c = getClosestCluster(existingClusters, aImage);
			if ( c == null ) {
				c = new PhotoEvent(newPhotoEventIndex--);
			}			
			c.addAllImages(neighbors);
			if ( neighbors.size() > 0 ) {
				// The bound is re-read on each pass because neighbors grows inside the loop, so
				// images added later are expanded as well, breadth first.
				for ( int neighborIndex = 0; neighbors.size() > neighborIndex; neighborIndex += 1 ) {
					Image neighbor = neighbors.get(neighborIndex);
					List<Image> neighborOfNeighbor = getNeighbors(neighbor, images);
					if ( neighborOfNeighbor.size() > 1 ) {
						c.addAllImages(neighborOfNeighbor);
						neighbors.addAll(neighborOfNeighbor);
					} else if ( neighborOfNeighbor.size() == 1 ) {
						// A lone neighbor-of-neighbor is not joined to the event; it is returned
						// to the front of images, unvisited, so it becomes the next seed.
						neighborOfNeighbor.get(0).visited = false;
						images.add(0, neighborOfNeighbor.get(0));
					}
				}				
				if ( !existingClusters.contains(c) ) {
					existingClusters.add(c);
				}
				
			} else {
				Logger.w(DBSCAN.class, "Noise photo?");							
			}
		}
		return existingClusters;
	}

	private static List<Image> getNeighbors(Image image, List<Image> images) {
		List<Image> neighbors = new LinkedList<Image>();
		// Only the leading run of SAME_EVENT images is collected; the first image that is not
		// SAME_EVENT ends the scan, even if later images would match.
		for ( int i = 0 ; i < images.size() ; i ++ ) {
			Image otherImage = images.get(i);
			Image.IMAGE_RELATION relation = image.checkRelatioWith(otherImage);
			if (relation == Image.IMAGE_RELATION.SAME_EVENT) {
				otherImage.visited = true;
				neighbors.add(otherImage);
			} else {
				break;
			}
		}
		images.removeAll(neighbors);
		return neighbors;
	}

	private static PhotoEvent getClosestCluster(List<PhotoEvent> clusters, Image image) {
		if (clusters.isEmpty()) {
			return null;
		}
		// The time-range pass runs before the inclusion-test pass, so an event whose range
		// contains the capture time wins over any event that would merely accept the image.
		Iterator<PhotoEvent> clusterIterator = clusters.iterator();
		while ( clusterIterator.hasNext() ) {
			PhotoEvent event = clusterIterator.next();
			if ( event.getStartTime() <= image.createdWhen &&
					event.getEndTime() >= image.createdWhen ) {
				return event;
			}
		}
		clusterIterator = clusters.iterator();
		while ( clusterIterator.hasNext() ) {
			PhotoEvent event = clusterIterator.next();
			if ( event.chekcShouldIncludeImage(image) ) {
				return event;
			}
		}
		return null;
	}

}
