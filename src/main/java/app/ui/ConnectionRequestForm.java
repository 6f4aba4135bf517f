package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ConnectionRequestForm extends MultiTapTextScreen implements SettingsListener, DirectionListener, CommandListener {

   private InputDialog originInput;
   private InputDialog destinationInput;
   private TextCell searchButton = new TextCell(new Icon("buttons", "WEITER_W"), LocalizedText.getText("CR_SEARCH"));
   private TextCell nowButton = new TextCell(new Icon("buttons", "JETZT"), LocalizedText.getText("TIM_NOW"));
   private InputDialog viaInput;
   private ExpandableList optionsList;
   private TextCell deleteViaButton = new TextCell(new Icon("buttons", "DELETE"), LocalizedText.getText("VIA_DELETE"));
   private TextCell productsButton = new TextCell(new Icon("buttons", "LISTE"), LocalizedText.getText("CR_PROD"));
   private TextCell resetProductsButton = new TextCell(new Icon("buttons", "DELETE"), LocalizedText.getText("CR_PRODRESET"));
   private TextCell otherRequestsButton = new TextCell(new Icon("buttons", "OTHERS"), LocalizedText.getText("REQ_TITLE"));
   private TextCell favoritesButton = new TextCell(new Icon("buttons", "OTHERS"), LocalizedText.getText("FAVORITEN"));
   private DateTimeInput dateInput;
   private TimeValue requestTime = null;
   private Command searchStationCommand = new Command(LocalizedText.getText("SE_TITLE"), Command.SCREEN, 4);
   private Command swapCommand = new Command(LocalizedText.getText("CMD_CR_BACKCON"), Command.SCREEN, 5);
   private Command updateCommand = new Command(LocalizedText.getText("CMD_CR_UPDATE"), Command.SCREEN, 6);
   private Command relationsCommand = new Command(LocalizedText.getText("RL_REL"), Command.SCREEN, 7);
   private Command productsCommand = new Command(LocalizedText.getText("CR_PROD"), Command.SCREEN, 8);
   private Command resetProductsCommand = new Command(LocalizedText.getText("AN_AB_RESET_PRODUCTS"), Command.SCREEN, 9);
   private Command addViaCommand = new Command(LocalizedText.getText("VIA_ADD"), Command.SCREEN, 10);
   private Command deleteViaCommand = new Command(LocalizedText.getText("VIA_DELETE"), Command.SCREEN, 11);
   private Command nearStartCommand = new Command(LocalizedText.getText("NEAR_START"), Command.SCREEN, 12);
   private Command nearTargetCommand = new Command(LocalizedText.getText("NEAR_TARGET"), Command.SCREEN, 13);
   private static TextEditor productEditor;
   private String productState = "";
   private String productCode = "";
   private String productSummary = "";
   private String defaultProductSummary = "";
   // what the search button does: use the known relation, send the entered text, or report missing input
   private static int STATE_VALID = 1;
   private static int STATE_FREE_TEXT = 2;
   private static int STATE_INCOMPLETE = 3;
   private int searchState;


   public ConnectionRequestForm() {
      requestTime = new TimeValue();
      Talnolor.startScreen = this;
      this.addCommand(ListScreen.okCommand);
      this.addCommand(this.backCommand);
      if(Talnolor.hasP2wOrTalnolorServer()) {
         this.addCommand(this.searchStationCommand);
      }

      this.addCommand(this.swapCommand);
      this.addCommand(this.relationsCommand);
      this.addCommand(this.productsCommand);
      this.addCommand(this.resetProductsCommand);
      this.addCommand(this.addViaCommand);
      this.addCommand(this.deleteViaCommand);
      if(Talnolor.hasPoiServer()) {
         this.addCommand(this.nearStartCommand);
         this.addCommand(this.nearTargetCommand);
      }
      this.setCommandListener(this);
      productEditor = new TextEditor(this, 1, false);
      productEditor.setState("");
      if(Talnolor.config.containsKey("VERB_DEF")) {
         productEditor.setProducts(0, (String)Talnolor.config.get("VERB_DEF"));
      }

      this.productState = productEditor.getSelection();
      this.productSummary = productEditor.toString();
      this.defaultProductSummary = this.productSummary;
      this.productCode = productEditor.getProductCode();
      RecordCache store = RecordCache.getStore("ConnectionRequest");
      this.originInput = new InputDialog(LocalizedText.getText("CR_START"), "abItem", "", 3, 0, this);
      this.originInput.setLabel("3");
      this.destinationInput = new InputDialog(LocalizedText.getText("CR_ZIEL"), "anItem", "", 3, 0, this);
      this.destinationInput.setLabel("4");
      this.viaInput = new InputDialog(LocalizedText.getText("CR_VIA"), "viaItem", "", 3, 0, this);
      this.viaInput.setLabel("8");
      this.viaInput.choices = new int[]{1};
      String savedOrigin;
      if((savedOrigin = store.getString("beginn")) != null && StationChooser.findStation(savedOrigin) != null) {
         this.originInput.setData(StationChooser.findStation(savedOrigin));
      }

      String savedDestination;
      if((savedDestination = store.getString("ende")) != null && StationChooser.findStation(savedDestination) != null) {
         this.destinationInput.setData(StationChooser.findStation(savedDestination));
      }

      if(this.originInput.getData() != null && StationChooser.findStation((String)this.originInput.getData()) == null) {
         store.remove("beginn");
         this.originInput.updateText("");
      }

      if(this.destinationInput.getData() != null && StationChooser.findStation((String)this.destinationInput.getData()) == null) {
         store.remove("ende");
         this.destinationInput.updateText("");
      }

      Vector items;
      (items = new Vector()).addElement(this.viaInput);
      items.addElement(this.deleteViaButton);
      items.addElement(this.productsButton);
      items.addElement(this.resetProductsButton);
      this.resetProductsButton.setBottomLineColor('\u0000');
      this.optionsList = new ExpandableList(false, items);
      (items = new Vector()).addElement(this.originInput);
      items.addElement(this.destinationInput);
      this.dateInput = new DateTimeInput(LocalizedText.getText("CAL_TIMEDATE"), "inputDate", "", "", "", this);
      this.dateInput.setData(LocalizedText.formatDate(this.requestTime));
      items.addElement(this.dateInput);
      items.addElement(this.optionsList);
      items.addElement(this.viaInput);
      items.addElement(this.deleteViaButton);
      this.productsButton.setNote(this.productSummary);
      items.addElement(this.productsButton);
      items.addElement(this.resetProductsButton);
      this.searchButton.setStyle(LayoutStyles.nextKey);
      items.addElement(this.searchButton);
      TextCell separator;
      (separator = new TextCell("")).setHint("no select");
      separator.setStyle(LayoutStyles.separatorKey);
      items.addElement(separator);
      this.favoritesButton.setStyle(LayoutStyles.buttonType2Key);
      items.addElement(this.favoritesButton);
      this.otherRequestsButton.setStyle(LayoutStyles.buttonType2Key);
      items.addElement(this.otherRequestsButton);
      TextCell[] cells = new TextCell[items.size()];
      items.copyInto(cells);
      this.setItems(cells);
      this.searchButton.setStyle(LayoutStyles.nextKey);
      this.setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("CR_TITEL")));
   }

   public final void hideNotify() {
      RecordCache store = RecordCache.getStore("ConnectionRequest");
      if(StationChooser.findStation((String)this.originInput.getData()) != null) {
         store.putString("beginn", (String)this.originInput.getData());
      }

      if(StationChooser.findStation((String)this.destinationInput.getData()) != null) {
         store.putString("ende", (String)this.destinationInput.getData());
      }

      super.hideNotify();
   }

   private void updateSearchState() {
      if(this.optionsList.expanded) {
         if(this.viaInput.getRawValue() != null && this.viaInput.getRawValue().length() > 0 || !"".equals(this.viaInput.getData())) {
            this.deleteViaButton.setVisible(true);
         } else if("".equals(this.viaInput.getData()) && (this.viaInput.getRawValue() == null || this.viaInput.getRawValue().length() == 0)) {
            this.deleteViaButton.setVisible(false);
         }

         this.resetProductsButton.setVisible(!this.defaultProductSummary.equals(this.productSummary));
         this.productsButton.setBottomLineColor(!this.resetProductsButton.isVisible()?0:-1);
         this.refreshItemStyles();
         this.searchButton.setStyle(LayoutStyles.nextKey);
      }

      this.productsButton.setNote(this.productSummary);
      if(this.destinationInput.getData() != null && ((String)this.destinationInput.getData()).length() != 0 && this.originInput.getData() != null && ((String)this.originInput.getData()).length() != 0) {
         LocationItem via = null;
         if(this.viaInput.isVisible() && this.viaInput.getData() != null && ((String)this.viaInput.getData()).length() != 0) {
            via = new LocationItem((String)this.viaInput.getData());
         }

         LocationItem origin = StationChooser.findStation((String)this.originInput.getData());
         LocationItem destination = StationChooser.findStation((String)this.destinationInput.getData());
         JourneyKey journey = new JourneyKey(origin, destination, (TimeValue)this.dateInput.getData());
         journey.via = via;
         journey.setRemark(this.productRemark());

         if(origin != null && destination != null && (origin == null || destination == null || RelationListScreen.isRelationValid(journey, null))) {
            this.searchButton.setText(LocalizedText.getText("CR_SEARCH"));
            this.searchState = STATE_VALID;
            this.addCommand(this.updateCommand);
         } else {
            this.searchState = STATE_FREE_TEXT;
            this.searchButton.setText(LocalizedText.getText("CR_SEARCH"));
            this.removeCommand(this.updateCommand);
         }
      } else {
         this.searchButton.setText(LocalizedText.getText("CR_SEARCH"));
         this.searchState = STATE_INCOMPLETE;
         this.removeCommand(this.updateCommand);
      }

      this.repaint();
   }

   public final void commandAction(Command command, Displayable displayable) {
      TextCell selected = this.getSelectedItem();
      if(command == this.backCommand) {
         Talnolor.showScreen(new MainMenuScreen());
      } else if(command != MultiTapTextScreen.changeCommand && (command != ListScreen.okCommand || selected != this.optionsList)) {
         if(command == this.searchStationCommand) {
            if(selected == this.originInput || selected == this.searchButton) {
               StationChooser chooser = new StationChooser(LocalizedText.getText("SL_CHOOSE_STARTSTATION"), this, this, 3, StationChooser.findStation((String)this.originInput.getData()));
               String text = "";
               if(this.originInput.getRawValue().equals(this.originInput.getData())) {
                  text = this.originInput.getRawValue();
               }

               Display.getDisplay(Talnolor.app).setCurrent(new StationChooser2(LocalizedText.getText("SE_TITLE_S"), text, chooser, 1, this));
            } else if(selected == this.destinationInput) {
               StationChooser chooser = new StationChooser(LocalizedText.getText("SL_CHOOSE_TARGSTATION"), this, this, 4, StationChooser.findStation((String)this.destinationInput.getData()));
               Display.getDisplay(Talnolor.app).setCurrent(new StationChooser2(LocalizedText.getText("SE_TITLE_T"), (String)this.destinationInput.getData(), chooser, 1, this));
            }
         } else if(command == this.swapCommand) {
            String previousOrigin = (String)this.originInput.getData();
            if(StationChooser.findStation((String)this.destinationInput.getData()) != null) {
               this.originInput.setData(StationChooser.findStation((String)this.destinationInput.getData()));
            } else if(((String)this.destinationInput.getData()).equals("<<< " + LocalizedText.getText("LOC_CURRENT") + " >>>")) {
               LocationItem current;
               (current = new LocationItem()).setType('b');
               this.originInput.setData(current);
            } else {
               this.originInput.reset();
               this.originInput.updateText((String)this.destinationInput.getData());
            }

            if(StationChooser.findStation(previousOrigin) != null) {
               this.destinationInput.setData(StationChooser.findStation(previousOrigin));
            } else if(previousOrigin.equals("<<< " + LocalizedText.getText("LOC_CURRENT") + " >>>")) {
               LocationItem current;
               (current = new LocationItem()).setType('b');
               this.destinationInput.setData(current);
            } else {
               this.destinationInput.reset();
               this.destinationInput.updateText(previousOrigin);
            }

            this.updateSearchState();
         } else if(command == ListScreen.okCommand && selected == this.searchButton) {
            if(this.searchState == STATE_VALID) {
               JourneyKey journey;
               (journey = new JourneyKey(StationChooser.findStation((String)this.originInput.getData()), StationChooser.findStation((String)this.destinationInput.getData()), (TimeValue)this.dateInput.getData())).setRemark(this.productRemark());
               if(this.viaInput.isVisible() && this.viaInput.getData() != null && ((String)this.viaInput.getData()).length() != 0) {
                  LocationItem via = new LocationItem((String)this.viaInput.getData());
                  journey.via = via;
               }

               Talnolor.openRequest(journey, this);
            } else if(this.searchState == STATE_FREE_TEXT) {
               this.openEnteredRequest();
            } else if(this.searchState == STATE_INCOMPLETE) {
               Alert alert;
               (alert = new Alert(LocalizedText.getText("CR_TITEL"), LocalizedText.getText("CR_UNVOLLST"), null, null)).setTimeout(Alert.FOREVER);
               Display.getDisplay(Talnolor.app).setCurrent(alert, this);
            }
         } else if(command == ListScreen.okCommand && selected == this.nowButton) {
            TimeValue now = new TimeValue();
            this.requestTime = now;
            this.dateInput.setData(this.requestTime);
            this.selectItem(this.searchButton);
            this.updateSearchState();
         } else if(command == ListScreen.okCommand && selected == this.otherRequestsButton) {
            Talnolor.showScreen(new MainMenuScreen());
         } else if(command == ListScreen.okCommand && selected == this.favoritesButton) {
            Talnolor.showScreen(new FavoritesScreen(1, this));
         } else if(command == this.updateCommand) {
            LocationItem origin = StationChooser.findStation((String)this.originInput.getData());
            LocationItem destination = StationChooser.findStation((String)this.destinationInput.getData());
            RelationListScreen.deleteMatching(origin, destination, new TimeValue());
            this.openEnteredRequest();
         } else if(command == this.relationsCommand) {
            Talnolor.showScreen(new RelationListScreen(this));
         } else if(command == ListScreen.okCommand && selected == this.productsButton || command == this.productsCommand) {
            productEditor.setState(this.productState);
            Talnolor.showScreen(productEditor);
         } else if(command == this.nearStartCommand) {
            LocationItem origin;
            if((origin = StationChooser.findStation((String)this.originInput.getData())) == null) {
               Alert alert;
               (alert = new Alert(LocalizedText.getText("CR_TITEL"), LocalizedText.getText("CR_UNVOLLST"), null, null)).setTimeout(Alert.FOREVER);
               Display.getDisplay(Talnolor.app).setCurrent(alert, this);
               return;
            }

            StationChooser chooser = new StationChooser(this, this, 3, origin);
            Display.getDisplay(Talnolor.app).setCurrent(new PoiSelectScreen(this, chooser, 1, origin));
         } else if(command == this.nearTargetCommand) {
            LocationItem destination;
            if((destination = StationChooser.findStation((String)this.destinationInput.getData())) == null) {
               Alert alert;
               (alert = new Alert(LocalizedText.getText("CR_TITEL"), LocalizedText.getText("CR_UNVOLLST"), null, null)).setTimeout(Alert.FOREVER);
               Display.getDisplay(Talnolor.app).setCurrent(alert, this);
               return;
            }

            StationChooser chooser = new StationChooser(this, this, 4, destination);
            Display.getDisplay(Talnolor.app).setCurrent(new PoiSelectScreen(this, chooser, 1, destination));
         } else if(command.equals(this.addViaCommand)) {
            this.viaInput.setVisible(true);
            StationChooser chooser = new StationChooser(this, this, 8, StationChooser.findStation((String)this.originInput.getData()), new int[]{1});
            Display.getDisplay(Talnolor.app).setCurrent(chooser);
         } else if(command.equals(this.deleteViaCommand) || command == ListScreen.okCommand && selected == this.deleteViaButton) {
            this.viaInput.setData(null);
            this.updateSearchState();
         } else if(command.equals(this.resetProductsCommand) || command == ListScreen.okCommand && selected == this.resetProductsButton) {
            productEditor.setState("");
            if(Talnolor.config.containsKey("VERB_DEF")) {
               productEditor.setProducts(0, (String)Talnolor.config.get("VERB_DEF"));
            }

            this.productState = productEditor.getSelection();
            this.productCode = productEditor.getProductCode();
            this.productSummary = productEditor.toString();
            this.updateSearchState();
         }
      } else {
         if(command == MultiTapTextScreen.changeCommand && selected != this.dateInput) {
            this.dateInput.setData(new TimeValue());
         }

         this.updateSearchState();
      }
   }

   private void openEnteredRequest() {
      LocationItem origin = StationChooser.findStation((String)this.originInput.getData());
      LocationItem destination = StationChooser.findStation((String)this.destinationInput.getData());
      if(origin == null) {
         if(((String)this.originInput.getData()).equals("<<< " + LocalizedText.getText("LOC_CURRENT") + " >>>")) {
            (origin = new LocationItem()).setType('b');
         } else {
            (origin = new LocationItem((String)this.originInput.getData())).setSelected(true);
         }
      }

      if(destination == null) {
         if(((String)this.destinationInput.getData()).equals("<<< " + LocalizedText.getText("LOC_CURRENT") + " >>>")) {
            (destination = new LocationItem()).setType('b');
         } else {
            (destination = new LocationItem((String)this.destinationInput.getData())).setSelected(true);
         }
      }

      JourneyKey journey = new JourneyKey(origin, destination, (TimeValue)this.dateInput.getData());
      if(this.viaInput.isVisible() && this.viaInput.getData() != null && ((String)this.viaInput.getData()).length() != 0) {
         LocationItem via;
         if((via = StationChooser.findStation((String)this.viaInput.getData())) == null) {
            (via = new LocationItem((String)this.viaInput.getData())).setSelected(true);
            via.setType('\u0001');
         }

         journey.via = via;
      }

      journey.setRemark(this.productRemark());

      Talnolor.openRequest(journey, this);
   }

   /**
    * The product filter a request sends: the chosen one while the options show it, else the
    * configured default (VERB_DEF), else none (null, which setRemark keeps as "").
    */
   private String productRemark() {
      if(this.productsButton.isVisible()) {
         return this.productCode;
      }
      return (String)Talnolor.config.get("VERB_DEF");
   }

   public final void onDirectionChosen(LocationItem location, int source) {
      if(source == 3) {
         this.dateInput.setData(new TimeValue());
         this.originInput.setData(location);
         this.selectItem(this.destinationInput);
         Display.getDisplay(Talnolor.app).setCurrent(this);
      } else if(source == 1) {
         this.originInput.setData(location);
         this.selectItem(this.searchButton);
      } else if(source == 4) {
         this.dateInput.setData(new TimeValue());
         this.selectItem(this.searchButton);
         this.destinationInput.setData(location);
         Display.getDisplay(Talnolor.app).setCurrent(this);
      } else if(source == 2) {
         this.destinationInput.setData(location);
         this.selectItem(this.searchButton);
      } else if(source == 6) {
         this.dateInput.setData(new TimeValue());
         this.destinationInput.setData(location);
         (new SettingsScreen(null)).onDirectionChosen(location, 1);
         this.showRouteHome();
      } else if(source == 8) {
         this.dateInput.setData(new TimeValue());
         this.viaInput.setData(location);
         this.optionsList.activate(true);
         this.selectItem(this.searchButton);
         Talnolor.showScreen(this);
      } else if(source == 7) {
         this.viaInput.setData(location);
         this.selectItem(this.searchButton);
      }

      RecordCache store = RecordCache.getStore("ConnectionRequest");
      if(StationChooser.findStation((String)this.originInput.getData()) != null) {
         store.putString("beginn", (String)this.originInput.getData());
      }

      if(StationChooser.findStation((String)this.destinationInput.getData()) != null) {
         store.putString("ende", (String)this.destinationInput.getData());
      }

   }

   public final void showNotify() {
      super.showNotify();
      this.updateSearchState();
   }

   public final void onConfirm(boolean confirmed, int action) {
      if(confirmed) {
         switch(action) {
         case 0:
            this.commandAction(this.updateCommand, this);
            return;
         case 1:
            this.productState = productEditor.getSelection();
            this.productCode = productEditor.getProductCode();
            this.productSummary = productEditor.toString();
            this.optionsList.activate(true);
            Talnolor.showScreen(this);
            return;
         default:
            return;
         }
      } else {
         switch(action) {
         case 0:
            Talnolor.showScreen(this);
            return;
         case 1:
            productEditor.setState(this.productState);
            Talnolor.showScreen(this);
            return;
         default:
         }
      }
   }

   public final void showRouteHome() {
      LocationItem home;
      if((home = SettingsScreen.loadHomeStation()) == null) {
         StationChooser chooser = new StationChooser(LocalizedText.getText("TMH_HOME_SELECT"), this, this, 6, null, null, false);
         Display.getDisplay(Talnolor.app).setCurrent(chooser);
         return;
      }

      this.destinationInput.setData(home);
      this.dateInput.setData(new TimeValue());
      LocationItem current;
      (current = new LocationItem()).setType('b');
      this.originInput.setData(current);
      this.selectItem(this.searchButton);
      Talnolor.showScreen(this);
   }

   public final void applyRequest(JourneyKey journey) {
      boolean showOptions = false;
      this.originInput.setData(journey.origin);
      this.destinationInput.setData(journey.destination);
      this.viaInput.setData(journey.via);
      if(journey.via != null) {
         showOptions = true;
         this.viaInput.setVisible(true);
      } else {
         this.viaInput.setVisible(false);
      }

      String products = journey.remark;
      productEditor.setState("");
      if(products != null && Talnolor.config.containsKey("VERB_DEF") && !products.equals(Talnolor.config.get("VERB_DEF"))) {
         showOptions = true;
         productEditor.setProducts(0, products);
      } else if(products != null && products.indexOf(48) != -1) {
         showOptions = true;
         productEditor.setProducts(0, products);
      } else if(Talnolor.config.containsKey("VERB_DEF")) {
         productEditor.setProducts(0, (String)Talnolor.config.get("VERB_DEF"));
      }

      this.productState = productEditor.getSelection();
      this.productCode = productEditor.getProductCode();
      this.productSummary = productEditor.toString();
      this.optionsList.activate(true);
      if(!showOptions) {
         this.optionsList.activate(false);
      }

      this.selectItem(this.searchButton);
   }
}
