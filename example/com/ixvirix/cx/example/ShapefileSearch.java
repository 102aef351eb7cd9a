/*
 * Prints the attribute names of a shapefile's entity type, then searches it and prints each
 * returned entity's id and its values in that attribute order. A second argument becomes a
 * property-equals-value filter on the query; without it the query has no filter. The finally block
 * closes the collection even if a step throws.
 */
package com.ixvirix.cx.example;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.shp.SHPCollection;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.functor.filter.FilterExpressionBuilder;

import java.io.File;

/**
 * Opens a shapefile, prints the attribute names of its entity type, then the
 * entities whose property equals a value.
 * 
 * Usage: {@code ShapefileSearch file.shp [property=value]}
 */
public class ShapefileSearch {

	public static void main(String[] args) throws Exception {
		SHPCollection collection = new SHPCollection(new File(args[0]));
		try {
			AttributeType[] attributes = collection.getEntityType().getAttributeTypes();
			for (AttributeType attribute : attributes) {
				System.out.print(attribute.getName() + " ");
			}
			System.out.println();

			Query query = new Query();
			if (args.length > 1) {
				// Splits at the first '=' only, so "name=a=b" compares name with "a=b"; an
				// argument lacking '=' yields one element, and condition[1] then throws.
				String[] condition = args[1].split("=", 2);
				FilterExpressionBuilder builder = new FilterExpressionBuilder();
				builder.function(FilterConstants.PROPERTY_IS_EQUAL_TO, condition[0], null, condition[1]);
				query.setFilter(builder.getExpression());
			}
			for (Entity entity : collection.search(query)) {
				System.out.print(entity.getId() + ":");
				for (AttributeType attribute : attributes) {
					System.out.print(" " + attribute.getValue(entity));
				}
				System.out.println();
			}
		} finally {
			collection.close();
		}
	}

}
