/*
 * Shows an about screen titled with the app name and version, listing related products that open a
 * market search when tapped. onCreate sets the layout, builds the product list, then wires up the
 * list and the OK button. initProducts must run before initListView, because the adapter and the
 * click handler both read _products. ProductAdapter inflates a row for each position and fills in
 * the product's logo, name and description.
 */
package com.galmera.security2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmera.ad.Product;

import java.util.ArrayList;

public class About extends Activity{
	private ArrayList<Product> _products;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		String title = getString(R.string.app_name) + " " + getString(R.string.version);
		this.setTitle(title);
		setContentView(R.layout.about);
		initProducts();
		initListView();
		initButton();
	}
	
	private void initButton(){
		Button okButton = (Button)findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initListView(){
		ProductAdapter adapter = new ProductAdapter(this,_products);
		ListView productList = (ListView)findViewById(R.id.product_list_view);
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// The position indexes _products directly, in the same order the adapter shows
				// them, so the first row maps to the first product.
				String packageName = _products.get(position).getPackageName();
				Uri uri = Uri.parse("market://search?q=pname:" + packageName);
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(it);				
			}
		});
		productList.setAdapter(adapter);
	}

	private void initProducts(){
		_products = new ArrayList<Product>();
		// Only one product is added, so the list shows a single row.
		Product spc = new Product(this,R.drawable.logo_spc,R.string.spc_title,R.string.spc_detail,R.string.spc_package);
		_products.add(spc);
	}

	class ProductAdapter extends BaseAdapter{
		private ArrayList<Product> _products = new ArrayList<Product>();
		Context _ctx;

		public ProductAdapter(Context ctx,ArrayList<Product> products){
			super();
			_products = products;
			_ctx = ctx;
		}

		@Override
		public int getCount() {
			return _products.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position as an Integer rather than the Product.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Product product = _products.get(position);
			// A new row is inflated on every call, and convertView is not used.
			RelativeLayout view = (RelativeLayout)((LayoutInflater)_ctx.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about_product_row, null);
			ImageView logo = (ImageView)view.findViewById(R.id.product_logo);
			logo.setImageResource(product.getLogoResId());
			TextView title = (TextView)view.findViewById(R.id.product_title);
			title.setText(product.getName());
			TextView description = (TextView)view.findViewById(R.id.product_description);
			description.setText(product.getDescription());
			return view;
		}
	}
}
