/*
 * Runs a fixed script against the shop tables and prints each result. Customers are saved, fetched
 * and updated, a product is stored and read back with its tags, one order line is saved twice, and
 * then rows are listed and deleted. Every database step goes through await, which turns the
 * metadata's pair of result and error callbacks into a blocking call, so the steps run strictly
 * one after another. The manager is built and passed to DatabaseRegistrations before the three
 * metadata objects are created on it and used.
 */
package com.example.shop;

import io.aether.utils.dbSupport.CustomerMetadata;
import io.aether.utils.dbSupport.DatabaseRegistrations;
import io.aether.utils.dbSupport.JdbcDatabaseManager;
import io.aether.utils.dbSupport.OrderLineMetadata;
import io.aether.utils.dbSupport.ProductMetadata;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** The consumer's program: keeps customers, products and order lines in the SQLite file args[0]. */
public class ShopApp {

    /**
     * Matches the shape of the metadata methods, which end in a result handler and an error
     * handler, so both a lambda and a method reference such as customers::findAll can be passed to
     * await.
     */
    interface Call<T> {
        void run(Consumer<T> resultHandler, Consumer<Exception> errorHandler);
    }

    /** Waits for the result of an asynchronous call of the generated metadata. */
    static <T> T await(Call<T> call) throws Exception {
        // Whichever handler fires first settles the future; get then returns the result or throws
        // an ExecutionException wrapping the error, and it waits forever if the call never invokes
        // either handler.
        CompletableFuture<T> result = new CompletableFuture<>();
        call.run(result::complete, result::completeExceptionally);
        return result.get();
    }

    public static void main(String[] args) throws Exception {
        // args[0] names the SQLite file; running without an argument fails here with
        // ArrayIndexOutOfBoundsException.
        JdbcDatabaseManager manager = new JdbcDatabaseManager("jdbc:sqlite:" + args[0]);
        DatabaseRegistrations.registerAllAndInitialize(manager);
        CustomerMetadata customers = new CustomerMetadata(manager);
        ProductMetadata products = new ProductMetadata(manager);
        OrderLineMetadata orderLines = new OrderLineMetadata(manager);

        for (String name : new String[]{"Ada", "Grace"}) {
            // A fresh variable on each pass is effectively final, which the lambda passed to await
            // requires.
            Customer customer = new Customer();
            customer.setName(name);
            Customer saved = await((ok, error) -> customers.save(customer, ok, error));
            System.out.println("saved:   " + saved);
        }
        // Looks Ada up by key 1, which finds her only if she was the first customer the database
        // keyed in this file.
        Customer ada = await((ok, error) -> customers.findById(1, ok, error));
        System.out.println("found:   " + ada);
        ada.setEmail("ada@example.com");
        Customer updated = await((ok, error) -> customers.save(ada, ok, error));
        System.out.println("updated: " + updated);

        Product pen = new Product();
        pen.title = "Pen";
        pen.tags = Arrays.asList("office", "blue");
        Product savedPen = await((ok, error) -> products.save(pen, ok, error));
        System.out.println("saved:   " + savedPen);
        // The lookup uses the key on the object that save returned.
        Product foundPen = await((ok, error) -> products.findById(savedPen.id, ok, error));
        System.out.println("found:   " + foundPen);

        OrderLine line = new OrderLine();
        line.orderId = 100;
        line.lineNo = 1;
        line.productId = savedPen.id;
        // One object with key orderId 100 and lineNo 1 is saved twice, first with quantity 2 and
        // then with 5; the key never changes, so both saves address the same order line.
        for (int quantity : new int[]{2, 5}) {
            line.quantity = quantity;
            OrderLine savedLine = await((ok, error) -> orderLines.save(line, ok, error));
            System.out.println("saved:   " + savedLine);
        }

        // A method reference fits Call directly because findAll takes nothing but the two
        // handlers.
        List<Customer> allCustomers = await(customers::findAll);
        System.out.println("listed:  " + allCustomers);
        List<OrderLine> allLines = await(orderLines::findAll);
        System.out.println("listed:  " + allLines);

        Boolean deleted = await((ok, error) -> customers.deleteById(2, ok, error));
        System.out.println("deleted customer 2: " + deleted);
        // Repeats the delete for a key removed just above and prints what deleteById reports for
        // the second attempt.
        Boolean deletedAgain = await((ok, error) -> customers.deleteById(2, ok, error));
        System.out.println("deleted customer 2 again: " + deletedAgain);
        Boolean cleared = await(orderLines::deleteAll);
        System.out.println("deleted all order lines: " + cleared);
        List<Customer> left = await(customers::findAll);
        System.out.println("listed:  " + left);
        List<OrderLine> linesLeft = await(orderLines::findAll);
        System.out.println("listed:  " + linesLeft);
    }
}
