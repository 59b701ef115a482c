/*
 * Collects reflective Attribute handles for the intermediate model types EpiApplication,
 * AppServer, Node, Dependency and Service. Each handle comes from Attribute.requireAttribute with
 * the model class and an attribute name. For each type a *_simpleAtrs array groups some of those
 * handles in a fixed order.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.management.intermediate.AppServer;
import mellano.epi.management.intermediate.Dependency;
import mellano.epi.management.intermediate.EpiApplication;
import mellano.epi.management.intermediate.Node;
import mellano.epi.management.intermediate.Service;
import mellano.epi.reflect.Attribute;

/**
 * This class contains definitions of all of the Java Reflection <em>Attributes</em>
 * that are needed by this package.
 */
interface ApmAtrs
{
    //================================================================================
    // Constants
    //================================================================================
    public static final String CommentAtrNameCN = "Comment";
    /**
     * These two names are shared by the Comment and Description handles of several types, so
     * EpiApplication, Node and Service look up the same attribute name, while AppServer and
     * Dependency get neither handle.
     */
    public static final String DescriptionAtrNameCN = "Description";

    // EpiApplication attributes
    static final Attribute EpiApplication_AdminPasswordCN = Attribute.requireAttribute( EpiApplication.class,  "AdminPassword" );
    /**
     * These handles are built while the interface initializes, so every requireAttribute call here
     * runs when a non-constant field of ApmAtrs is first read.
     */
    static final Attribute EpiApplication_CommentCN = Attribute.requireAttribute( EpiApplication.class,  CommentAtrNameCN );
    static final Attribute EpiApplication_TitleCN = Attribute.requireAttribute( EpiApplication.class,  "Title" );
    static final Attribute EpiApplication_VersionCN = Attribute.requireAttribute( EpiApplication.class,  "Version" );
    /**
     * Lists all four EpiApplication handles declared above, in declaration order.
     */
    static final Attribute[] EpiApplication_simpleAtrs =
        { EpiApplication_AdminPasswordCN,
        EpiApplication_CommentCN,
        EpiApplication_TitleCN,
        EpiApplication_VersionCN,
        };    // AppServer attributes

    static final Attribute AppServer_IsGenericCN = Attribute.requireAttribute( AppServer.class,  "IsGeneric" );
    static final Attribute AppServer_InfoClassCN = Attribute.requireAttribute( AppServer.class,  "InfoClass" );
    static final Attribute AppServer_NameCN = Attribute.requireAttribute( AppServer.class,  "Name" );
    /**
     * Name comes first here although it is declared after IsGeneric and InfoClass, so code walking
     * this array meets the name before the other two.
     */
    static final Attribute[] AppServer_simpleAtrs =
    { AppServer_NameCN,
    AppServer_IsGenericCN,
    AppServer_InfoClassCN,
    };

    // Node attributes
    static final Attribute Node_IsGenericCN = Attribute.requireAttribute( Node.class,  "IsGeneric" );
    static final Attribute Node_CommentCN = Attribute.requireAttribute( Node.class,  CommentAtrNameCN );
    static final Attribute Node_DescriptionCN = Attribute.requireAttribute( Node.class,  DescriptionAtrNameCN );
    static final Attribute Node_NameCN = Attribute.requireAttribute( Node.class,  "Name" );
    static final Attribute Node_IncludeRegExpCN = Attribute.requireAttribute( Node.class,  "IncludeRegExp" );
    static final Attribute Node_ExcludeRegExpCN = Attribute.requireAttribute( Node.class,  "ExcludeRegExp" );
    /**
     * Groups all six Node handles with Name first; the declarations above put IsGeneric first
     * instead.
     */
    static final Attribute[] Node_simpleAtrs =
    { Node_NameCN,
    Node_IsGenericCN,
    Node_CommentCN,
    Node_DescriptionCN,
    Node_IncludeRegExpCN,
    Node_ExcludeRegExpCN,
    };

    // Dependency attributes
    static final Attribute Dependency_IsRemoteCN = Attribute.requireAttribute( Dependency.class,  "IsRemote" );
    static final Attribute Dependency_ServiceNameCN = Attribute.requireAttribute( Dependency.class,  "ServiceName" );
    /**
     * Dependency carries only these two simple handles, IsRemote before ServiceName.
     */
    static final Attribute[] Dependency_simpleAtrs =
    { Dependency_IsRemoteCN,
    Dependency_ServiceNameCN,
    };

    // Service attributes
    static final Attribute Service_NameCN = Attribute.requireAttribute( Service.class,  "Name" );
    static final Attribute Service_ClassNameCN = Attribute.requireAttribute( Service.class,  "ClassName" );
    static final Attribute Service_CommentCN = Attribute.requireAttribute( Service.class,  CommentAtrNameCN );
    static final Attribute Service_DescriptionCN = Attribute.requireAttribute( Service.class,  DescriptionAtrNameCN );
    static final Attribute Service_DomainNameCN = Attribute.requireAttribute( Service.class,  "DomainName" );
    /**
     * Holds four Service handles; DomainNameCN, declared just above, is not among them.
     */
    static final Attribute[] Service_simpleAtrs =
    { Service_NameCN,
    Service_ClassNameCN,
    Service_CommentCN,
    Service_DescriptionCN,
    };

    /**
     * IsLocked, IsRegistry and Type are declared after Service_simpleAtrs and are not in it, so
     * code walking that array does not see them.
     */
    static final Attribute Service_IsLockedCN = Attribute.requireAttribute( Service.class,  "IsLocked" );
    static final Attribute Service_IsRegistryCN = Attribute.requireAttribute( Service.class,  "IsRegistry" );
    static final Attribute Service_TypeCN = Attribute.requireAttribute( Service.class,  "Type" );
}
