/*
 * Defines the Dagger component tree Hilt uses here: SingletonC is the root @Component, and each
 * other nested component is a @Subcomponent with its own scope. A parent reaches a child through a
 * builder module that lists the child as a subcomponent and binds its Builder to Hilt's generic
 * builder type. Per the module lists, SingletonC owns ActivityRetainedC and ServiceC,
 * ActivityRetainedC owns ActivityC and ViewModelC, ActivityC owns FragmentC and ViewC, and
 * FragmentC owns ViewWithFragmentC. A child sees all bindings of its ancestors, so an object can
 * be injected anywhere below the component that provides it.
 */
package com.velnotix.wms;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.velnotix.wms.data.WmsFCMService_GeneratedInjector;
import com.velnotix.wms.di.BisprintModule;
import com.velnotix.wms.di.DatabaseModule;
import com.velnotix.wms.di.NetworkModule;
import com.velnotix.wms.ui.adjustment.StockAdjustmentMdeViewModel_HiltModules;
import com.velnotix.wms.ui.articleinfo.ArticleInfoViewModel_HiltModules;
import com.velnotix.wms.ui.label.BisprintRelayEntryPoint;
import com.velnotix.wms.ui.label.LabelPrintViewModel_HiltModules;
import com.velnotix.wms.ui.landing.DashboardViewModel_HiltModules;
import com.velnotix.wms.ui.landing.WarehouseSelectorViewModel_HiltModules;
import com.velnotix.wms.ui.login.LoginViewModel_HiltModules;
import com.velnotix.wms.ui.packing.PackViewModel_HiltModules;
import com.velnotix.wms.ui.pairing.PairingViewModel_HiltModules;
import com.velnotix.wms.ui.picking.PickingViewModel_HiltModules;
import com.velnotix.wms.ui.purchaseorder.SupplierOrderViewModel_HiltModules;
import com.velnotix.wms.ui.receipt.ReceiptViewModel_HiltModules;
import com.velnotix.wms.ui.returns.ReturnAcceptanceViewModel_HiltModules;
import com.velnotix.wms.ui.scan.ScanViewModel_HiltModules;
import com.velnotix.wms.ui.settings.TransitLocationViewModel_HiltModules;
import com.velnotix.wms.ui.settings.SettingsEntryPoint;
import com.velnotix.wms.ui.startup.StartupViewModel_HiltModules;
import com.velnotix.wms.ui.stocktake.StocktakeViewModel_HiltModules;
import com.velnotix.wms.ui.transfer.TransferViewModel_HiltModules;
import com.velnotix.wms.ui.wave.WaveViewModel_HiltModules;
import com.velnotix.wms.work.PackCompletionWorker_HiltModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import de.velnotix.shared.bisprint.PrintJobWorker_HiltModule;
import de.velnotix.shared.scanner.ScannerModule;

import javax.inject.Singleton;

public final class WmsApplication_HiltComponents {
  /**
   * Private so the holder is never instantiated; only its nested types are used.
   */
  private WmsApplication_HiltComponents() {
  }

  /**
   * Listing ServiceC under subcomponents makes Dagger add ServiceC.Builder to the graph of the
   * component that installs this module, which is SingletonC.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, so the activity-retained component is created from the singleton
   * graph.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, which also implements ActivityComponentBuilderEntryPoint to
   * hand this builder out, so ActivityC is always a child of the retained component.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC next to the view-model key modules, which makes ViewModelC a
   * sibling of ActivityC rather than its child.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, so plain views get a component whose parent is the activity component.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, whose FragmentComponentBuilderEntryPoint returns the builder bound
   * here.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed only in FragmentC, so a ViewWithFragmentC always has a fragment component as its
   * parent and can use fragment-scoped bindings.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Implements DefaultViewModelFactories.FragmentEntryPoint, through which Hilt obtains view-model
   * factories for fragments, and the entry point that yields ViewWithFragmentC's builder.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC for views not tied to a fragment. It is a leaf with no modules.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Each view model contributes one BindsModule here and one KeyModule in ActivityRetainedC.
   * Checked by name, the two lists cover the same eighteen view models, although in a different
   * order. The keys sit one component above the bindings, so the two lists are matched only by
   * name. HiltWrapper_HiltViewModelFactory_ViewModelModule and ViewModelFactoriesEntryPoint let
   * HiltViewModelFactory read view models from this component.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          DashboardViewModel_HiltModules.BindsModule.class,
          StartupViewModel_HiltModules.BindsModule.class,
          LoginViewModel_HiltModules.BindsModule.class,
          WarehouseSelectorViewModel_HiltModules.BindsModule.class,
          TransferViewModel_HiltModules.BindsModule.class,
          TransitLocationViewModel_HiltModules.BindsModule.class,
          PairingViewModel_HiltModules.BindsModule.class,
          ScanViewModel_HiltModules.BindsModule.class,
          PickingViewModel_HiltModules.BindsModule.class,
          ReturnAcceptanceViewModel_HiltModules.BindsModule.class,
          LabelPrintViewModel_HiltModules.BindsModule.class,
          PackViewModel_HiltModules.BindsModule.class,
          ArticleInfoViewModel_HiltModules.BindsModule.class,
          ReceiptViewModel_HiltModules.BindsModule.class,
          StocktakeViewModel_HiltModules.BindsModule.class,
          WaveViewModel_HiltModules.BindsModule.class,
          StockAdjustmentMdeViewModel_HiltModules.BindsModule.class,
          SupplierOrderViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Implements MainActivity_GeneratedInjector, so MainActivity's fields are resolved from this
   * graph or any ancestor up to SingletonC. It is the parent of FragmentC and ViewC through its
   * two builder modules. Its entry points give Hilt the activity's default view-model factories
   * and the activity creator.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          ArticleInfoViewModel_HiltModules.KeyModule.class,
          DashboardViewModel_HiltModules.KeyModule.class,
          LabelPrintViewModel_HiltModules.KeyModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          PackViewModel_HiltModules.KeyModule.class,
          PairingViewModel_HiltModules.KeyModule.class,
          PickingViewModel_HiltModules.KeyModule.class,
          ReceiptViewModel_HiltModules.KeyModule.class,
          ReturnAcceptanceViewModel_HiltModules.KeyModule.class,
          ScanViewModel_HiltModules.KeyModule.class,
          StartupViewModel_HiltModules.KeyModule.class,
          SupplierOrderViewModel_HiltModules.KeyModule.class,
          StockAdjustmentMdeViewModel_HiltModules.KeyModule.class,
          StocktakeViewModel_HiltModules.KeyModule.class,
          TransferViewModel_HiltModules.KeyModule.class,
          TransitLocationViewModel_HiltModules.KeyModule.class,
          WarehouseSelectorViewModel_HiltModules.KeyModule.class,
          WaveViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Service component created under SingletonC; implementing WmsFCMService_GeneratedInjector lets
   * it fill that service's fields. It lists no modules, so the service draws on SingletonC's
   * bindings.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements WmsFCMService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          BisprintModule.class,
          DatabaseModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          NetworkModule.class,
          PackCompletionWorker_HiltModule.class,
          PrintJobWorker_HiltModule.class,
          ScannerModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements WmsApplication_GeneratedInjector, BisprintRelayEntryPoint, SettingsEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }
}
