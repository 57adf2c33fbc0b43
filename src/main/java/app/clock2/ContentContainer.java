/*
 * Wraps one child layout object and takes on its size. setContent moves the onResize subscription
 * and the child link from the old object to the new one, then invalidates. doLayout validates the
 * child, copies its width and height as the container's layout size (20 by 20 when there is no
 * child) and places the child at its own pivot coordinates.
 */
package app.clock2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import scene.CachedLayoutObject;

public final class ContentContainer extends CachedLayoutObject {
    private CachedLayoutObject content;
    private boolean updating;

    private final EventListener contentListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onContentEvent((Event) e);
        }

        public void onContentEvent(Event event) {
            // doLayout sets updating while it runs, so a resize caused by validating the child
            // there does not invalidate the container again; resizes at other times trigger a new
            // layout.
            if (updating) return;
            invalidate();
        }
    };

    public ContentContainer(CachedLayoutObject aContent) {
        super();

        if (aContent != null) {
            setContent(aContent);
        }
    }

    public final void setContent(CachedLayoutObject value) {
        if (content == value) return;

        if (content != null) {
            // Removes the listener from the outgoing content, so that object stops
            // notifying this container.
            content.onResize.remove(contentListener);

            removeChild(content);
        }

        content = value;

        if (content != null) {
            addChild(content);
            content.onResize.add(contentListener);
        }

        invalidate();
    }

    @Override
    protected void doLayout() {
        updating = true;

        CachedLayoutObject myContent = content;
        float w = 20;
        float h = 20;
        if (myContent != null) {
            myContent.validate();
            w = myContent.getWidth();
            h = myContent.getHeight();
            myContent.setX(myContent.getPivotX());
            myContent.setY(myContent.getPivotY());
        }
        setLayoutSize(w, h, false);
        updating = false;
    }
}
