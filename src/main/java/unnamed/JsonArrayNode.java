package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class representing JSON arrays.
 */
public final class JsonArrayNode extends JsonNode
    implements Iterable<JsonNode>
{
	public final List<JsonNode> mItems = new ArrayList<JsonNode>();

    public JsonArrayNode() { }

    @Override
    public Iterator<JsonNode> iterator() {
        return mItems.iterator();
    }

    /**
     * Method for adding specified node at the end of this
     * array; or if no node is passed, the null node is added instead.
     * @param node node to add, may be null
     */
    public void add(JsonNode node)
    {
        // Storing the shared null node instead of null keeps null out of items added here.
        mItems.add(node == null ? JsonNullNode.INSTANCE : node);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o instanceof JsonArrayNode) {
            // Arrays are equal when their item lists match element by element, in order.
            return ((JsonArrayNode) o).mItems.equals(mItems);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mItems.hashCode();
    }
}
