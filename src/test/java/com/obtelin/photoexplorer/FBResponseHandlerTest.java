/*
 * Checks how FBResponseHandler turns Graph responses into DataObject lists, using real requests
 * answered by the test server on loopback. get runs a request at once and hands back its response;
 * each parser appends to the list it is given and returns the request for the next page or null.
 * The tests check page chaining, missing fields and error responses.
 */
package com.obtelin.photoexplorer;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.obtelin.photoexplorer.TabbedContentFragment.DataObject;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

/** The parsing of Graph responses that every list and grid rests on. */
public class FBResponseHandlerTest extends AppTest {

    private static GraphResponse get(String path) {
        // The expiry is set to the far end of Date's range so the token never counts as expired.
        AccessToken token = new AccessToken("t", new Date(Long.MAX_VALUE));
        // executeAndWait runs the request on the test thread and returns only when the response is
        // in.
        return new GraphRequest(token, path, new Bundle(), HttpMethod.GET, null).executeAndWait();
    }

    @Test
    public void photoPageGivesThumbnailThreeResolutionsAndNextPage() {
        ArrayList<DataObject> photos = new ArrayList<DataObject>();
        // The first page yields two photos and a request for the next page.
        GraphRequest next = FBResponseHandler.constructAlbumPhotoList(get("a1/photos"), photos);
        String img = server.url() + "/img/";
        DataObject beach = photos.get(0);
        assertEquals("Beach", beach.Title);
        assertEquals(img + "t.jpg?p1", beach.URL);
        assertEquals(img + "n.jpg?p1", beach.Image_URL_Normal);
        assertEquals(img + "m.jpg?p1", beach.Image_URL_Medium);
        assertEquals(img + "h.png?p1", beach.Image_URL_High);
        assertEquals(2, photos.size());
        // The last page has no next page; p3 has no name.
        assertNull(FBResponseHandler.constructAlbumPhotoList(next.executeAndWait(), photos));
        assertEquals(3, photos.size());
        assertNull(photos.get(2).Title);
        assertEquals(img + "h.png?p3", photos.get(2).Image_URL_High);
    }

    @Test
    public void albumWithoutCountCountsZeroAndErrorAddsNothing() {
        ArrayList<DataObject> albums = new ArrayList<DataObject>();
        // Both albums come in one page, so no next request is returned.
        assertNull(FBResponseHandler.constructAlbumList(get("pg8/albums"), albums));
        assertEquals(2, albums.size());
        // The first album has no count field, so it counts zero.
        assertEquals(0, albums.get(0).count);
        assertEquals(2, albums.get(1).count);
        GraphResponse error = get("nobody/albums");
        assertNotNull(error.getError());
        // For an error response both parsers return null and add nothing, so the list keeps its
        // two albums.
        assertNull(FBResponseHandler.constructAlbumList(error, albums));
        assertNull(FBResponseHandler.constructFriendList(error, albums));
        assertEquals(2, albums.size());
    }
}
