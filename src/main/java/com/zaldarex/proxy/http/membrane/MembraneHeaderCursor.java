/*
 * Lets callers step through a Header's fields in order through the HeaderCursor interface, using
 * the field array fetched once when the cursor is built; getName and getValue return null until
 * next has moved onto a field, and again once it passes the end.
 */
package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.http.message.HeaderCursor;
import com.brideto.membrane.core.http.Header;
import com.brideto.membrane.core.http.HeaderField;

public class MembraneHeaderCursor implements HeaderCursor
{
    private Object[] fields;
    /**
     * Starting at -1 makes the first next() land on index 0, so an empty header returns false at
     * once.
     */
    private int current = -1;

    public MembraneHeaderCursor(final Header header)
    {
        this.fields = header.getAllHeaderFields();
    }

    @Override
    public boolean next()
    {
        this.current++;
        return inRange();
    }

    @Override
    public String getName()
    {
        return inRange() ? ((HeaderField)this.fields[this.current]).getHeaderName().toString() : null;
    }

    @Override
    public String getValue()
    {
        return inRange() ? ((HeaderField)this.fields[this.current]).getValue() : null;
    }

    private boolean inRange()
    {
        return 0 <= this.current && this.current < this.fields.length;
    }
}
