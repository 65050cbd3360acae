/*
 * Identifies a card by its CardSource and an id that is specific to that source, in two forms:
 * slash-separated text and a compact Externalizable form. The string constructor parses the text
 * that toString produces, and equals and hashCode both use the source and id pair.
 */
package com.teltario.sitd.whatsnext.card;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A card is identified by its source and an id
 *
 */
public class CardId implements Externalizable {

	private CardSource cardSource;
	private String id;

	public CardId(CardSource component, String id) {
		this.cardSource = component;
		this.id = id;
	}
	
	/**
	 * This public no-argument constructor is what Externalizable deserialization needs before
	 * readExternal fills in the fields.
	 */
	@Deprecated
	public CardId() {
		
	}
	
	/**
	 * Splits at the first slash, so "CALENDAR/a/b" gives CALENDAR and "a/b". A string with no
	 * slash makes substring(0, -1) throw, and an unknown prefix makes valueOf throw.
	 */
	public CardId(String idPath) {
		int index = idPath.indexOf('/');
		this.cardSource = CardSource.valueOf(idPath.substring(0, index));
		this.id = idPath.substring(index + 1);
	}

	public CardSource getCategory() {
		return cardSource;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return cardSource + "/" + id;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		// The source is stored as its enum ordinal, so reordering or inserting CardSource
		// constants changes what previously written data decodes to.
		cardSource = CardSource.values()[in.readInt()];
		id = in.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(cardSource.ordinal());
		out.writeUTF(id);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((cardSource == null) ? 0 : cardSource.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CardId other = (CardId) obj;
		if (cardSource != other.cardSource)
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}


}
