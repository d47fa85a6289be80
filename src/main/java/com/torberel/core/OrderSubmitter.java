/*
 * Turns a list of images into an order for the open project: each image gets a crop set of kind 1
 * and a quantity of 1 at the given print size, then an OrderCreator is started with the album flag
 * and order details.
 */
package com.torberel.core;

import com.torberel.client.ImageMain;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.order.OrderCreator;
import com.torberel.utils.order.OrderDetails;

import java.util.Iterator;
import java.util.List;

public class OrderSubmitter {


    public OrderSubmitter(){

    }

    public void submitOrder(String orderName, PrintSize printSize, List images, boolean publicAlbum, OrderDetails details){

        OrderProcessor op = new OrderProcessor(orderName,
                ImageMain.instance.getProject());

        Iterator it = images.iterator();
        while (it.hasNext()) {
            // Every element must be an ImageData, otherwise the cast throws ClassCastException.
            ImageData id = (ImageData) it.next();
            com.torberel.utils.CropSet cropSet = id.createCropSetOfKind(1);
            op.addQuantity(id, cropSet, printSize, 1,false);
        }
        new OrderCreator(ImageMain.instance, publicAlbum, details, null, op).start();
    }

}
